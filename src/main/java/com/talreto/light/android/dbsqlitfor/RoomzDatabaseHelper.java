/*
 * Holds a roomz table in roomz.db at schema version 1; it matches the roomx layout minus the
 * roomname column.
 */
package com.talreto.light.android.dbsqlitfor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class RoomzDatabaseHelper extends SQLiteOpenHelper implements BaseColumns {
	public RoomzDatabaseHelper(Context context) {
		super(context, "roomz.db", null, 1);
	}

	/**
	 * Runs only when roomz.db does not yet exist, when the provider first opens it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE roomz ( _id integer primary key autoincrement, jid TEXT, neck TEXT, pass TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
