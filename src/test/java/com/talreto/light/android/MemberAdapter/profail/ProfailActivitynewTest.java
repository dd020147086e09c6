/*
 * Checks one's own profile screen against the local XMPP server. Edits made through row dialogs,
 * the date picker, the mode spinner and a picked avatar must, after the Save menu item, be
 * readable by another account from the server vCard and presence. Other tests cover a picture
 * streamed through a pipe by a content provider, a file that is not a picture, a card that failed
 * to load not overwriting the server copy, and the closed-private-chat switch with the
 * blocked-users dialog. openLoggedIn waits for the loading dialog to close, and tearDown
 * disconnects whichever connections a test opened.
 */
package com.talreto.light.android.MemberAdapter.profail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ChatEntry;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.testutil.XmppTestSupport;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** One's own profile (J34), against the local ejabberd. */
@RunWith(RobolectricTestRunner.class)
public class ProfailActivitynewTest {

    /**
     * Set only by tests that use them and released in tearDown; the null checks cover tests that
     * never connect.
     */
    private XMPPConnection peer;
    private MelodyService service;

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.disconnect();
        }
        if (service != null) {
            XmppTestSupport.stopService(service);
        }
    }

    /** Logs s11a in and opens the screen as the menu does; returns once the vCard has loaded. */
    private ProfailActivitynew openLoggedIn() throws Exception {
        // The service starts before the screen so the screen's vCard load has a connection; the
        // await then polls with the main looper running until the loading dialog closes.
        service = XmppTestSupport.startService("s11a");
        ProfailActivitynew act = Robolectric.buildActivity(ProfailActivitynew.class).setup().get();
        PageProfailShowTest.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return act;
    }

    /** Taps a row and confirms its text dialog with the given text. */
    private static void typeInto(ProfailActivitynew act, int row, String text) {
        // Each row tap opens an AlertDialog holding an edit1 field; confirming and idling the main
        // looper applies the text to the screen before the next step.
        act.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editedProfileIsSavedForOthersToRead() throws Exception {
        ProfailActivitynew act = openLoggedIn();
        // A per-run number from 0 to 99999 keeps this run's name and status distinct from earlier
        // saves and sets the avatar colour; at run 12345, for example, the red channel is 12345 %
        // 256 = 57.
        int run = (int) (System.currentTimeMillis() % 100000);
        String stamp = "" + run;
        typeInto(act, R.id.profile_settings_status_row, "busy " + stamp);
        typeInto(act, R.id.profile_settings_name_row, "Ay " + stamp);
        typeInto(act, R.id.profile_settings_country_row, "Qatar");
        act.findViewById(R.id.profile_settings_birthday_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 2 is March, which the server card must show as
        // 5:3:1990.
        date.updateDate(1990, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) act.findViewById(R.id.statuss)).setSelection(3);

        File png = File.createTempFile("avatar", ".png");
        // three times as wide as high, its middle third in this run's colour: the avatar is that third
        int[] pixels = new int[600 * 200];
        // Pixel i sits at column i % 600, and only columns 200 to 399 give 1 from division by 200;
        // column 250 gives 250 / 200 = 1 and takes the run colour, while column 450 gives 2 and
        // takes the other red.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 600 / 200 == 1 ? Color.rgb(run % 256, 0, 255) : Color.rgb((run + 128) % 256, 0, 0);
        }
        Bitmap picture = Bitmap.createBitmap(pixels, 600, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The change button starts an activity for result; its intent is read back and answered
        // with the file's uri as if the user had picked it.
        act.findViewById(R.id.avatar_change_button).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        // Selecting the Save item starts the save and finishes the screen.
        act.onOptionsItemSelected(new RoboMenuItem(R.id.statuszx));
        assertTrue(act.isFinishing());

        // Read back through a separate account, so the check sees the card on the server rather
        // than the screen's own state.
        peer = XmppTestSupport.peer("s11b");
        VCard card = new VCard();
        // Saving completes asynchronously, so the card is reloaded on each poll until this run's
        // name appears.
        PageProfailShowTest.await(() -> {
            card.load(peer, "s11a@chat.example");
            return ("Ay " + stamp).equals(card.getNickName());
        });
        assertEquals("Qatar", card.getAddressFieldHome("CTRY"));
        assertEquals("5:3:1990", card.getField("BDAY"));
        Bitmap avatar = BitmapFactory.decodeByteArray(card.getAvatar(), 0, card.getAvatar().length);
        // The avatar is saved at 170 by 170, and its centre pixel's red must match the run colour
        // within 8, which shows the middle third of the 600 by 200 picture was used.
        assertEquals(170, avatar.getWidth());
        assertEquals(170, avatar.getHeight());
        assertEquals(run % 256, Color.red(avatar.getPixel(85, 85)), 8);
        // Server presence is resource, mode and status joined by tabs: spinner item 3 must give
        // dnd, with the status typed above.
        assertEquals("s11a@chat.example/test\tdnd\tbusy " + stamp,
                XmppTestSupport.ejabberdctl("get_presence", "s11a", "chat.example").trim());
    }

    /** A picture provider that streams the file through a pipe, as cloud and download providers do. */
    public static class PipeProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers any query with one row whose _data column is the uri's path.
         */
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        /**
         * Makes a named pipe beside the file with mkfifo and has a thread copy the file into it
         * after a 300 ms delay; the returned descriptor reads from the pipe, so the screen gets
         * the picture as a stream with nothing available at first.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            final File png = new File(uri.getPath());
            final File fifo = new File(png.getPath() + ".fifo");
            fifo.deleteOnExit();
            try {
                new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
            } catch (Exception e) {
                // Without the pipe the open below would find no file, so a failure to create it
                // ends the test.
                throw new AssertionError(e);
            }
            new Thread(() -> {
                // Opening a pipe for writing blocks until its read side is opened, so this thread
                // waits for the screen's read before writing.
                try (FileOutputStream out = new FileOutputStream(fifo)) {
                    Thread.sleep(300); // the reader finds nothing waiting yet
                    out.write(Files.readAllBytes(png.toPath()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * The write operations are not used by these tests and change nothing.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void pictureStreamedByAProviderIsShownWhole() throws Exception {
        // A solid green 300 by 200 picture; checking the shown bitmap's bottom-right pixel
        // confirms the whole stream was decoded, not just its first bytes.
        File png = File.createTempFile("avatar", ".png");
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(PipeProvider.class, "pipe.test");
        ProfailActivitynew act = Robolectric.buildActivity(ProfailActivitynew.class).setup().get();
        act.findViewById(R.id.avatar_change_button).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://pipe.test" + png.getPath())));
        Bitmap shown = ((BitmapDrawable) act.profilePicture.getDrawable()).getBitmap();
        assertEquals(Color.GREEN, shown.getPixel(shown.getWidth() - 1, shown.getHeight() - 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: a file that is no picture gives no bitmap
    public void aPickedFileThatIsNoPictureDoesNotCrashTheScreen() throws Exception {
        // Text content in a .png file; under native graphics it decodes to no bitmap, and the test
        // passes when receiveResult does not throw.
        File notPicture = File.createTempFile("avatar", ".png");
        Files.write(notPicture.toPath(), "no picture".getBytes());
        ProfailActivitynew act = Robolectric.buildActivity(ProfailActivitynew.class).setup().get();
        act.findViewById(R.id.avatar_change_button).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notPicture)));
    }

    @Test
    public void profileThatFailedToLoadIsNotSavedOverTheServerCard() throws Exception {
        // s11a's own card is set directly through a connection, so the server holds Oman before
        // the app loads anything.
        peer = XmppTestSupport.peer("s11a");
        VCard card = new VCard();
        card.setNickName("Kept");
        card.setAddressFieldHome("CTRY", "Oman");
        card.save(peer);
        service = XmppTestSupport.startService("s11a");
        service.disconnectAll(); // the network goes while the screen loads the card
        XmppTestSupport.waitFor(() -> !service.isConnected("s11a@chat.example"));
        // The screen opens with no connection, so its card load fails; the await covers the
        // loading dialog closing.
        ProfailActivitynew act = Robolectric.buildActivity(ProfailActivitynew.class).setup().get();
        PageProfailShowTest.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        service.connect(); // and comes back before Save
        XmppTestSupport.waitFor(() -> service.isConnected("s11a@chat.example"));
        typeInto(act, R.id.profile_settings_name_row, "Renamed");
        // Threads alive before Save are recorded; afterwards any new thread with a default
        // "Thread-" name is taken as the save and joined for up to 5 s, so the server is read only
        // after saving has ended.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        act.onOptionsItemSelected(new RoboMenuItem(R.id.statuszx));
        for (Thread saving : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(saving) && saving.getName().startsWith("Thread-")) {
                saving.join(5000); // the save's own thread, when it is still running
            }
        }
        // The country must still be Oman, showing the card that failed to load was not saved over
        // the server's.
        VCard server = new VCard();
        server.load(peer, "s11a@chat.example");
        assertEquals("Oman", server.getAddressFieldHome("CTRY"));
    }

    @Test
    public void closedPrivateChatIsAnsweredAndBlockedEntriesAreRemoved() throws Exception {
        ProfailActivitynew act = openLoggedIn();
        Switch closePrivateChat = act.findViewById(R.id.profile_settings_allow_pm_switch);
        // Clicking turns the switch on, which closes private chat.
        closePrivateChat.performClick();
        assertTrue(closePrivateChat.isChecked());
        peer = XmppTestSupport.peer("s11b");
        final List<Message> replies = new CopyOnWriteArrayList<Message>();
        peer.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                replies.add((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
        Message hello = new Message("s11a@chat.example", Message.Type.chat);
        hello.setBody("hello");
        peer.sendPacket(hello);
        // The first message back is the app's automatic answer, compared in full below.
        PageProfailShowTest.await(() -> !replies.isEmpty());
        // "private chat is currently closed\nby the other side"
        assertEquals("\u0627\u0644\u062f\u0631\u062f\u0634\u0629 \u0627\u0644\u062e\u0627\u0635\u0629 \u0645\u063a\u0644\u0642\u0629 \u062d\u0627\u0644\u064a\u0627\n\u0645\u0646 \u0627\u0644\u0637\u0631\u0641 \u0627\u0644\u0627\u062e\u0631", replies.get(0).getBody());

        // three blocked users, as blocking one stores it; the first two (adjacent) are removed
        for (String key : new String[]{"eve", "mallory", "trent"}) {
            // Each key is added both to the chat list and to blockPrefs under "jid_" plus the key,
            // the same pair the dialog removes.
            ChatEntry entry = new ChatEntry();
            entry.key = key;
            AppRegistry.chatController.add(entry);
            ProfailActivitynew.blockPrefs.edit().putString("jid_" + key, key).commit();
        }
        // The dialog lists the blocked entries; populateItems lays out the ListView's children so
        // rows can be clicked.
        act.findViewById(R.id.profile_settings_showblockedd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        shadowOf(list).populateItems();
        // Tapping the msg view in rows 0 and 1 marks those two for removal, and the positive
        // button applies it.
        list.getChildAt(0).findViewById(R.id.msg).performClick();
        list.getChildAt(1).findViewById(R.id.msg).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the third key may remain, both in the chat list and in the preferences.
        assertEquals(1, AppRegistry.chatController.ordered.size());
        assertEquals("trent", AppRegistry.chatController.ordered.get(0).key);
        assertEquals(Collections.singleton("jid_trent"), ProfailActivitynew.blockPrefs.getAll().keySet());
    }
}
