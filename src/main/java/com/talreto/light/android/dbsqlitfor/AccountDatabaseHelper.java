/*
 * Creates and migrates the account table in its own database file at schema version 5.
 */
package com.talreto.light.android.dbsqlitfor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class AccountDatabaseHelper extends SQLiteOpenHelper implements BaseColumns {
	public AccountDatabaseHelper(Context context) {
		super(context, "accounts.db", null, 5);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Fresh installs get every column, including the ones the upgrade steps add, so onUpgrade
		// never runs for them.
		db.execSQL("CREATE TABLE account ( _id integer primary key autoincrement, jid TEXT, password TEXT, resource TEXT, server TEXT, nick TEXT, port TEXT, enabled TEXT, compression TEXT, tls TEXT, sasl TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step runs on its own, so upgrading from 3 to 5 adds compression and then nick.
		if (oldVersion < 4 && newVersion >= 4) {
			db.execSQL("ALTER TABLE account ADD compression TEXT");
		}
		if (oldVersion < 5 && newVersion >= 5) {
			db.execSQL("ALTER TABLE account ADD nick TEXT");
		}
	}
}
