/*
 * Creates widget.db at schema version 1 and seeds its widget table with one starting row.
 */
package com.talreto.light.android.dbsqlitfor;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.talreto.light.R;

public class WidgetDatabaseHelper extends SQLiteOpenHelper implements BaseColumns {
	/**
	 * Kept because onCreate runs later, on first database open, and needs it to read a string
	 * resource.
	 */
	private Context context;

	public WidgetDatabaseHelper(Context context) {
		super(context, "widget.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE widget ( _id integer primary key autoincrement, mode TEXT, temper TEXT, count TEXT)");
		ContentValues values = new ContentValues();
		// The seed row holds the localized NotConnected text as mode and "0" as count; temper
		// stays NULL.
		values.put("mode", context.getString(R.string.NotConnected));
		values.put("count", "0");
		db.insert("widget", "mode", values);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
