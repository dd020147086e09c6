/*
 * Robolectric tests drive MelodyProvider through the application's ContentResolver, writing rows
 * with ContentValues and asserting on the counts and column values that come back. The account and
 * message URIs are each taken through insert, query, update and delete. Another test checks that a
 * URI with a row id appended is matched by no table. The last test writes a message database into
 * the external files folder first and expects a newly set up provider to read that row. The exact
 * counts assume each test starts with empty tables.
 */
package com.talreto.light.android.dbsqlitfor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.talreto.light.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MelodyProviderTest {

    /**
     * Taken from the Robolectric application when JUnit creates the instance, which it does once
     * per test method, so each test works through its own application's resolver.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void accountRowsAreWrittenReadAndDeletedThroughTheManifestProvider() {
        ContentValues values = new ContentValues();
        values.put("jid", "alice@chat.example");
        values.put("password", "secret");
        values.put("server", "127.0.0.1");
        values.put("port", "5222");
        values.put("enabled", "1");
        // Insert returns the new row's URI, which is expected to be the account URI followed by a
        // slash and the row id.
        Uri row = resolver.insert(MelodyProvider.accountUri, values);
        assertTrue(row.toString().startsWith(MelodyProvider.accountUri + "/"));

        // The enabled value was put as the string "1", and the selection matches that quoted
        // literal.
        try (Cursor c = resolver.query(MelodyProvider.accountUri, null, "enabled = '1'", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("127.0.0.1", c.getString(c.getColumnIndex("server")));
        }
        ContentValues off = new ContentValues();
        off.put("enabled", "0");
        // The jid is passed as a bound argument, and exactly one row must change, so the jid picks
        // out the single inserted account.
        assertEquals(1, resolver.update(MelodyProvider.accountUri, off, "jid = ?", new String[]{"alice@chat.example"}));
        try (Cursor c = resolver.query(MelodyProvider.accountUri, null, "enabled = '1'", null, null)) {
            // No row is enabled now, which shows the update changed the same row the earlier query
            // read.
            assertEquals(0, c.getCount());
        }
        // A null selection deletes every account row, and the count of 1 confirms that only the
        // inserted account existed.
        assertEquals(1, resolver.delete(MelodyProvider.accountUri, null, null));
    }

    @Test
    public void messagesAreMarkedReceivedAndTheLatestRowPerJidIsFound() {
        // Two messages share one jid and the third uses another, so the latest-per-jid query below
        // must find exactly two groups.
        insertMessage("bob@chat.example/phone", "m1", "hi");
        insertMessage("bob@chat.example/phone", "m2", "again");
        insertMessage("carol@chat.example/pc", "m3", "yo");

        String id;
        // The results are sorted by _id and the cursor moves to the last one, so if m2 matched
        // more than once the row with the highest _id is taken.
        try (Cursor c = resolver.query(MelodyProvider.messageUri, null, "jid = ? AND id = ?",
                new String[]{"bob@chat.example/phone", "m2"}, "_id")) {
            c.moveToLast();
            id = c.getString(c.getColumnIndex("_id"));
        }
        ContentValues received = new ContentValues();
        received.put("received", "received");
        // The id is spliced into a quoted literal, and the column is written _ID, which SQLite
        // matches to _id because column names ignore case.
        assertEquals(1, resolver.update(MelodyProvider.messageUri, received, "_ID = '" + id + "'", null));

        try (Cursor c = resolver.query(MelodyProvider.messageUri, null,
                "_id IN (SELECT MAX(_id) FROM msg GROUP BY jid)", null, "id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("again", c.getString(c.getColumnIndex("body")));
            assertEquals("received", c.getString(c.getColumnIndex("received")));
        }
        // Both messages of the first jid are deleted, m1 and m2, giving a count of 2.
        assertEquals(2, resolver.delete(MelodyProvider.messageUri, "jid = ?", new String[]{"bob@chat.example/phone"}));
    }

    @Test
    public void aUriWithARowIdAppendedMatchesNoTable() {
        ContentValues values = new ContentValues();
        values.put("jid", "x@chat.example");
        // After "/1" is appended to the account URI, both insert and query return null, so only
        // the bare table URI is mapped.
        assertNull(resolver.insert(Uri.withAppendedPath(MelodyProvider.accountUri, "1"), values));
        assertNull(resolver.query(Uri.withAppendedPath(MelodyProvider.accountUri, "1"), null, null, null, null));
    }

    @Test
    public void withStorageMountedAStoredMsgDbInTheExternalFilesFolderIsTheOneOpened() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow external storage is set to mounted so the test can use the external files
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String dbName = AppConfig.storagePath + "msg.db";
        // The database file sits at AppConfig.storagePath plus "msg.db" inside the app's external
        // files directory, and its parent folders are created before SQLite opens it.
        File stored = new File(app.getExternalFilesDir(null), dbName);
        stored.getParentFile().mkdirs();
        new File(dbName).getParentFile().mkdirs();
        // The helper writes one msg row into the stored file and is closed before the provider
        // opens the same database.
        MessageDatabaseHelper helper = new MessageDatabaseHelper(app, stored.getPath());
        ContentValues values = new ContentValues();
        values.put("jid", "kept@chat.example");
        helper.getWritableDatabase().insert("msg", null, values);
        helper.close();

        // The provider is set up under its own authority and queried directly. It must return
        // exactly the one row written into the stored file.
        MelodyProvider provider = Robolectric.setupContentProvider(MelodyProvider.class, "copy.test");
        try (Cursor c = provider.query(MelodyProvider.messageUri, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /**
     * Every message gets received "send" and cot 1. The URI returned by insert is ignored.
     */
    private void insertMessage(String jid, String id, String body) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("jid", jid);
        values.put("body", body);
        values.put("received", "send");
        values.put("cot", 1);
        resolver.insert(MelodyProvider.messageUri, values);
    }
}
