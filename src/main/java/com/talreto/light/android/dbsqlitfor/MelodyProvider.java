/*
 * Exposes seven SQLite tables, each in its own database file, through one content provider. Each
 * operation matches the incoming URI exactly against the public constants and forwards to the
 * matching table, so a URI with an appended row id matches none of them. onCreate must open every
 * database before any other call, since the handlers use the fields directly. Writes notify the
 * content resolver and queries register for those notifications, which lets cursors held by
 * callers learn of changes.
 */
package com.talreto.light.android.dbsqlitfor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MelodyProvider extends ContentProvider {

	/**
	 * Each constant selects one database field below and the table of the same name, except
	 * message, which maps to the msg table.
	 */
	public static final Uri messageUri = Uri.parse("content://com.talreto.light/message");
	public static final Uri widgetUri  = Uri.parse("content://com.talreto.light/widget");
	public static final Uri accountUri = Uri.parse("content://com.talreto.light/account");
	public static final Uri templateUri= Uri.parse("content://com.talreto.light/template");
	public static final Uri usersUri = Uri.parse("content://com.talreto.light/users");
	public static final Uri roomxUri = Uri.parse("content://com.talreto.light/roomx");
	public static final Uri roomzUri = Uri.parse("content://com.talreto.light/roomz");

	/**
	 * Opened in onCreate and held for the provider's lifetime; each field is a separate database
	 * file.
	 */
	private SQLiteDatabase messageDatabase;
	private SQLiteDatabase  widgetDatabase;
	private SQLiteDatabase accountDatabase;
	private SQLiteDatabase templatesDatabase;
	private SQLiteDatabase usersDatabase;
	private SQLiteDatabase roomxDatabase;
	private SQLiteDatabase roomzDatabase;

	@Override
	public int delete(Uri uri, String selection, String[] selArgs) {
		int count = 0;
		// An unmatched URI deletes nothing and returns 0, yet still falls through to the change
		// notification.
		if(uri.equals(messageUri)){
			count = messageDatabase.delete("msg", selection, selArgs);
		}
		else if(uri.equals(widgetUri)){
			count = widgetDatabase.delete("widget", selection, selArgs);
		}
		else if(uri.equals(accountUri)){
			count = accountDatabase.delete("account", selection, selArgs);
		}
		else if(uri.equals(templateUri)){
			count = templatesDatabase.delete("templates", selection, selArgs);
		}else if(uri.equals(usersUri)){
			count = usersDatabase.delete("users", selection, selArgs);
		}else if(uri.equals(roomxUri)){
			count = roomxDatabase.delete("roomx", selection, selArgs);
		}else if(uri.equals(roomzUri)){
			count = roomzDatabase.delete("roomz", selection, selArgs);
		}
		// Notifies observers of the collection URI, not of single rows, whether or not any row was
		// deleted.
		getContext()
				.getContentResolver()
				.notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri){
		// No MIME type is reported for any URI.
		return null;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values){
		long rowID;
		Uri rowUri;
		if(uri.equals(messageUri)){
			// The second argument is the column SQLite sets to NULL when values is empty, so an
			// empty insert still creates a row.
			rowID = messageDatabase.insert("msg", "id", values);
			// SQLiteDatabase.insert returns -1 on failure, so a non-positive id becomes an
			// SQLException; on success the new id is appended to the URI, for example message/7.
			if(rowID > 0){
			rowUri = ContentUris.withAppendedId(messageUri, rowID);
			getContext()
				.getContentResolver()
				.notifyChange(rowUri, null);
			return rowUri;
			}
			else {
			throw new SQLException("Failed to insert row into " + uri);
			}
		}
		else if(uri.equals(widgetUri)){
			rowID = widgetDatabase.insert("widget", "mode", values);
			if(rowID > 0){
				rowUri = ContentUris.withAppendedId(widgetUri, rowID);
				getContext()
					.getContentResolver()
					.notifyChange(rowUri, null);
				return rowUri;
			}
			else{
				throw new SQLException("Failed to insert row into " + uri);
			}
		}
		else if(uri.equals(accountUri)){
			rowID = accountDatabase.insert("account", "jid", values);
			if(rowID > 0){
				rowUri = ContentUris.withAppendedId(accountUri, rowID);
				getContext()
					.getContentResolver()
					.notifyChange(rowUri, null);
				return rowUri;
			}
			else{
				throw new SQLException("Failed to insert row into " + uri);
			}
		}

		else if(uri.equals(templateUri)){
			rowID = templatesDatabase.insert("templates", "text", values);
			if(rowID > 0){
				rowUri = ContentUris.withAppendedId(templateUri, rowID);
				getContext()
						.getContentResolver()
						.notifyChange(rowUri, null);
				return rowUri;
			}
			else{
				throw new SQLException("Failed to insert row into " + uri);
			}
		}else if(uri.equals(usersUri)){
			rowID = usersDatabase.insert("users", "TEXT", values);
			if(rowID > 0){
				rowUri = ContentUris.withAppendedId(usersUri, rowID);
				getContext()
						.getContentResolver()
						.notifyChange(rowUri, null);
				return rowUri;
			}
			else{
				throw new SQLException("Failed to insert row into " + uri);
			}
		}else if(uri.equals(roomxUri)){
			rowID = roomxDatabase.insert("roomx", "jid", values);
			if(rowID > 0){
				rowUri = ContentUris.withAppendedId(roomxUri, rowID);
				getContext()
						.getContentResolver()
						.notifyChange(rowUri, null);
				return rowUri;
			}
			else{
				throw new SQLException("Failed to insert row into " + uri);
			}
		}else if(uri.equals(roomzUri)){
			rowID = roomzDatabase.insert("roomz", "jid", values);
			if(rowID > 0){
				rowUri = ContentUris.withAppendedId(roomzUri, rowID);
				getContext()
						.getContentResolver()
						.notifyChange(rowUri, null);
				return rowUri;
			}
			else{
				throw new SQLException("Failed to insert row into " + uri);
			}
		}

		// An unmatched URI inserts nothing, sends no notification and returns null.
		return null;
	}

	@Override
	public boolean onCreate(){
		// The bare name is the fallback used when the branch below does not run.
		String dbName = "msg.db";
		String state = Environment.getExternalStorageState();
		if (Build.VERSION.SDK_INT > 7){
			if (Environment.MEDIA_MOUNTED.equals(state)){
				// From here on dbName carries the configured storage prefix, and that prefixed
				// name is what the message helper opens below even if the copy fails.
				dbName = com.talreto.light.config.AppConfig.storagePath + "msg.db";
				try{
					// Reads the file of that name under the app's external files directory through
					// a FileProvider URI and streams it in 1 KB chunks to an output stream opened
					// on dbName.
					File f = new File(getContext().getExternalFilesDir(null), dbName);
					Uri contentUri = FileProvider.getUriForFile(getContext(),getContext().getApplicationContext().getPackageName() + ".provider", f);

					InputStream in = getContext().getContentResolver().openInputStream(contentUri);
					OutputStream out = new FileOutputStream(dbName);

					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0){
						out.write(buf, 0, len);
					}
					out.flush();
					out.close();
					in.close();
				}catch(Exception e){
					Log.e("MelodyProvider", "msg.db not copied", e);
				}
			}
		}
		// Each getWritableDatabase call creates the file and table on first run or upgrades it, so
		// these calls may do disk work during provider startup.
		messageDatabase  = new MessageDatabaseHelper(getContext(), dbName).getWritableDatabase();
		widgetDatabase   = new WidgetDatabaseHelper(getContext()).getWritableDatabase();
		accountDatabase  = new AccountDatabaseHelper(getContext()).getWritableDatabase();
		templatesDatabase = new TemplatesDatabaseHelper(getContext()).getWritableDatabase();
		usersDatabase = new UsersDatabaseHelper(getContext()).getWritableDatabase();
		roomxDatabase = new RoomxDatabaseHelper(getContext()).getWritableDatabase();
		roomzDatabase = new RoomzDatabaseHelper(getContext()).getWritableDatabase();
		// Reports success from the message database alone.
		return messageDatabase != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selArgs, String sortOrder)
	{
		Cursor cursor = null;

		if (uri.equals(messageUri)) {
			cursor = messageDatabase.query("msg", projection, selection, selArgs, null, null, sortOrder);
		} else if (uri.equals(widgetUri)) {
			cursor = widgetDatabase.query("widget", projection, selection, selArgs, null, null, sortOrder);
		} else if (uri.equals(accountUri)) {
			cursor = accountDatabase.query("account", projection, selection, selArgs, null, null, sortOrder);
		} else if (uri.equals(usersUri)) {
			cursor = usersDatabase.query("users", projection, selection, selArgs, null, null, sortOrder);
		} else if (uri.equals(templateUri)) {
			cursor = templatesDatabase.query("templates", projection, selection, selArgs, null, null, sortOrder);
		} else if (uri.equals(roomxUri)) {
			cursor = roomxDatabase.query("roomx", projection, selection, selArgs, null, null, sortOrder);
		} else if (uri.equals(roomzUri)) {
			cursor = roomzDatabase.query("roomz", projection, selection, selArgs, null, null, sortOrder);
		}
		// Unmatched URIs leave cursor null, which is returned as is; matched cursors watch the URI
		// they were queried with, which update and delete notify directly.
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		int count = 0;
		// Same exact-match dispatch as delete; an unmatched URI updates nothing, returns 0 and
		// still notifies.
		if(uri.equals(messageUri)){
			count = messageDatabase.update("msg", values, where, whereArgs);
		}
		else if(uri.equals(widgetUri)){
			count = widgetDatabase.update("widget", values, where, whereArgs);
		}
		else if(uri.equals(accountUri)){
			count = accountDatabase.update("account", values, where, whereArgs);
		}
		else if(uri.equals(templateUri)){
			count = templatesDatabase.update("templates", values, where, whereArgs);
		}else if(uri.equals(usersUri)){
			count = usersDatabase.update("users", values, where, whereArgs);
		}else if(uri.equals(roomxUri)){
			count = roomxDatabase.update("roomx", values, where, whereArgs);
		}else if(uri.equals(roomzUri)){
			count = roomzDatabase.update("roomz", values, where, whereArgs);
		}
		getContext()
				.getContentResolver()
				.notifyChange(uri, null);
		return count;
	}
}
