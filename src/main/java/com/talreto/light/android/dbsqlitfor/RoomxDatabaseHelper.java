/*
 * Holds a roomx table in roomx.db at schema version 1 with a jid, neck, room name and pass per
 * row.
 */
package com.talreto.light.android.dbsqlitfor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class RoomxDatabaseHelper extends SQLiteOpenHelper implements BaseColumns {
	public RoomxDatabaseHelper(Context context) {
		super(context, "roomx.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE roomx ( _id integer primary key autoincrement, jid TEXT, neck TEXT, roomname TEXT, pass TEXT)");
	}

	/**
	 * With no upgrade steps, a raised version number leaves existing rows and columns untouched.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
