/*
 * Fills the message provider with rows for s8a's chats, opens MainActivity and checks the chats
 * tab. It expects one row per JID showing the last stored body, a tap that opens
 * ActivityChatDetails, an archive option that writes a text file, and a delete option that removes
 * both the list row and the stored messages. The helpers store a message row, find a chat's
 * adapter position, and work the long-press sheet.
 */
package com.talreto.light.chatlist;

import static com.talreto.light.testutil.XmppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ActivityChatDetails;
import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.android.kmal.MainActivity;
import com.talreto.light.config.ChatArchiveFolder;
import com.talreto.light.testutil.XmppTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The chats tab lists the stored chats of s8a, opens, archives and deletes one. */
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void store(String jid, String body) {
        ContentValues row = new ContentValues();
        // The body doubles as the row id, so each stored message has a different id.
        row.put("id", body);
        row.put("type", "msg");
        row.put("jid", jid);
        row.put("stamp", "01/02/2024 10:00:00");
        row.put("body", body);
        row.put("me", "false");
        row.put("ismuc", "false");
        row.put("received", "send");
        row.put("cot", 1);
        app.getContentResolver().insert(MelodyProvider.messageUri, row);
    }

    /** Long-presses the chat of jid and taps the sheet's row at index (its title, then menu_dialog_chatnew: 1 archive, 2 delete). */
    private static void option(ListView chats, String jid, int index) {
        // The long-press listener is called directly with a null view, so no touch is needed to
        // open the sheet.
        int position = position(chats, jid);
        chats.getOnItemLongClickListener().onItemLongClick(chats, null, position, position);
        // The sheet is reached by walking from the dialog's content frame to its root, then to the
        // first child that holds the title and the option rows.
        ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) sheet.getChildAt(0)).getChildAt(index).performClick();
    }

    private static int position(ListView chats, String jid) {
        for (int i = 0; i < chats.getAdapter().getCount(); i++) {
            if (jid.equals(((Contact) chats.getAdapter().getItem(i)).jid)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theChatsTabListsStoredChatsOpensArchivesAndDeletesOne() throws Exception {
        XmppTestSupport.insertAccount(app, "s8a");
        // The body is stored with "&amp;"; the archive check later expects it written out as "salt
        // & pepper".
        store("s8b@chat.example", "salt &amp; pepper");
        store("s8b@chat.example", "stored for b");
        store("s8c@chat.example", "stored for c");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView chats = activity.findViewById(R.id.users_chats);
        // Three rows come down to two chats, s8b and s8c.
        waitFor(() -> chats.getAdapter().getCount() == 2);

        int pos = position(chats, "s8b@chat.example");
        View row = chats.getAdapter().getView(pos, null, chats);
        assertEquals("stored for b", ((TextView) row.findViewById(R.id.status)).getText().toString());
        chats.performItemClick(row, pos, pos);
        // The started intent can be read right after the click, without waiting.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityChatDetails.class.getName(), open.getComponent().getClassName());
        assertEquals("s8b@chat.example", open.getStringExtra("jid"));

        // The archive path is ChatArchiveFolder.path, then a folder named after today's day and
        // month, then the JID's local part plus ".txt". Any earlier file is deleted first so it
        // cannot satisfy the wait.
        File archive = new File(ChatArchiveFolder.path + new SimpleDateFormat("dd_MM/").format(new Date()) + "s8b.txt");
        archive.delete();
        option(chats, "s8b@chat.example", 1);
        waitFor(() -> archive.exists() && new String(Files.readAllBytes(archive.toPath()), "UTF-8").contains("stored for b"));
        assertTrue(new String(Files.readAllBytes(archive.toPath()), "UTF-8").contains(":\nsalt & pepper\n"));

        option(chats, "s8c@chat.example", 2);
        // Deletion is checked in two places: the row leaves the adapter, and the provider query
        // for the JID returns no rows.
        waitFor(() -> position(chats, "s8c@chat.example") < 0);
        waitFor(() -> {
            try (Cursor rows = app.getContentResolver().query(MelodyProvider.messageUri, null,
                    "jid = ?", new String[]{"s8c@chat.example"}, null)) {
                return rows.getCount() == 0;
            }
        });
    }
}
