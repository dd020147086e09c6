/*
 * Holds a templates table in templates.db at schema version 1, each row a single text value keyed
 * by an autoincrement id.
 */
package com.talreto.light.android.dbsqlitfor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class TemplatesDatabaseHelper extends SQLiteOpenHelper implements BaseColumns {
	public TemplatesDatabaseHelper(Context context) {
		super(context, "templates.db", null, 1);
	}

	/**
	 * Runs only the first time templates.db is opened and found missing.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE templates ( _id integer primary key autoincrement, text TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
