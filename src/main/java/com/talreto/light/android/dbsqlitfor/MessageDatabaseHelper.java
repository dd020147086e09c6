/*
 * Creates the msg table at schema version 1 in a database file whose name the caller supplies, so
 * the same schema can sit at different paths.
 */
package com.talreto.light.android.dbsqlitfor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class MessageDatabaseHelper extends SQLiteOpenHelper implements BaseColumns {
	public MessageDatabaseHelper(Context context, String name) {
		super(context,  name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE msg ( _id integer primary key autoincrement, id LONGTEXT, me TEXT, jid TEXT, stamp TEXT, type TEXT, received TEXT, ismuc TEXT, uri TEXT, progres TEXT, cot INTEGER, body LONGTEXT)");
	}

	/**
	 * Nothing happens when the version number rises; the schema stays as created.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
