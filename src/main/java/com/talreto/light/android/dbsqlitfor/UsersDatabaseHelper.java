/*
 * Opens the SQLite database users.db at schema version 1, and creates on its first open one users
 * table with an autoincrement row id and a jid text column.
 */
package com.talreto.light.android.dbsqlitfor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class UsersDatabaseHelper extends SQLiteOpenHelper implements BaseColumns {
	public UsersDatabaseHelper(Context context) {
		super(context, "users.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE users ( _id integer primary key autoincrement, jid TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
