/*
 * Drives the chat screen against a live local XMPP server, with the app's service logged in as one
 * account and a plain Smack connection acting as the other side. Before each test the account row
 * is inserted, the service is created and started, and the test waits for it to report a
 * connection before the peer connects; after each test both are closed. The one-to-one test covers
 * a stored message, a sent message with a receipt request, the peer's receipt and reply, and the
 * read receipt that follows. The room test covers sending, receiving, opening a YouTube link in a
 * dialog and changing the nickname, with rows read through the adapter as drawn.
 */
package com.talreto.light.android.Chats;

import static com.talreto.light.testutil.XmppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.talreto.light.R;
import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.roster.Contact;
import com.talreto.light.testutil.XmppTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The chat screen against the local server: s9a is the app's account, s9b the other side. */
@RunWith(RobolectricTestRunner.class)
public class ActivityChatDetailsTest {

    /**
     * The bare JID the service logs in with; the service's per-account lookups used here
     * (isConnected, getConnection, getMucRooms) are keyed by it.
     */
    private static final String ME = "s9a@chat.example";
    /**
     * The other side's bare JID, used both as the chat target and as the stored history row's jid.
     */
    private static final String PEER = "s9b@chat.example";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as the instance only, not its controller, so teardown calls onDestroy on it directly.
     */
    private MelodyService service;
    private XMPPConnection peer;

    @Before
    public void connect() throws Exception {
        // The account row must exist before the service starts so starting it has an account to
        // connect; the wait below then blocks until that login completes.
        XmppTestSupport.insertAccount(app, "s9a");
        service = Robolectric.buildService(MelodyService.class).create().startCommand(0, 1).get();
        waitFor(() -> service.isConnected(ME));
        // The peer connects only once the app's account is online, so anything it sends later has
        // a live recipient.
        peer = XmppTestSupport.peer("s9b");
    }

    @After
    public void disconnect() {
        peer.disconnect();
        service.onDestroy();
    }

    @Test
    public void oneToOneChatShowsHistorySendsAndShowsTheReplyAndDeliveryState() throws Exception {
        // A history row written to the provider before the screen opens; it must come out as the
        // first list row, which shows the screen loads stored messages on creation.
        ContentValues stored = new ContentValues();
        stored.put("id", "11");
        stored.put("type", "msg");
        stored.put("jid", PEER);
        stored.put("stamp", ImageUtils.currentTimestamp());
        stored.put("body", "stored hello");
        stored.put("me", "false");
        stored.put("ismuc", "false");
        stored.put("received", "send");
        app.getContentResolver().insert(MelodyProvider.messageUri, stored);
        // A copy-on-write list because Smack calls the listener on its own thread while waitFor
        // reads the list on the test thread.
        List<Message> got = new CopyOnWriteArrayList<>();
        peer.addPacketListener(p -> got.add((Message) p), new PacketTypeFilter(Message.class));
        // Only the contact's jid is set; the same JID is also passed as the plain jid extra.
        Contact contact = new Contact();
        contact.jid = PEER;
        // setup() runs the activity through create, start and resume, so the stored history is in
        // the adapter before the list is read.
        ActivityChatDetails screen = Robolectric.buildActivity(ActivityChatDetails.class, new Intent(app, ActivityChatDetails.class)
                .putExtra("jid", PEER).putExtra(ActivityChatDetails.EXTRA_CONTACT, contact)).setup().get();
        ListView list = screen.findViewById(R.id.chatd_messages);
        // Each shown row is its text, a new line, then time and state, so matching on the text
        // plus new line ignores the changing timestamp.
        assertTrue(shown(list).get(0).startsWith("stored hello\n"));

        ((EditText) screen.findViewById(R.id.chatd_input)).setText("hello peer");
        screen.findViewById(R.id.chatd_send).performClick();
        // Sending goes over the network off the test thread; waitFor polls until the peer has
        // received the body.
        waitFor(() -> got.stream().anyMatch(m -> "hello peer".equals(m.getBody())));
        Message sent = got.stream().filter(m -> "hello peer".equals(m.getBody())).findFirst().get();
        // The outgoing chat message must carry a delivery receipt request, which is what lets the
        // receipt sent below change the row's state.
        assertNotNull(sent.getExtension("urn:xmpp:receipts"));

        // the other side answers as the app does: a delivery receipt, then a reply
        service.sendDeliveryReceipt(peer, ME, sent.getPacketID());
        // A fixed packet id, so the read receipt for this reply can be matched by id at the end of
        // the test.
        Message reply = new Message(ME, Message.Type.chat);
        reply.setBody("hello back");
        reply.setPacketID("424242");
        peer.sendPacket(reply);
        // The localized delivered label; the sent row must end with it once the receipt has been
        // processed.
        String delivered = screen.getString(R.string.chatd_state_stlam);
        // Polling until three rows exist (stored, sent, reply) and the sent row shows delivered
        // covers receipt and reply arriving in either order.
        waitFor(() -> shown(list).size() == 3 && shown(list).get(1).endsWith(delivered));
        assertTrue(shown(list).get(1).startsWith("hello peer\n"));
        assertTrue(shown(list).get(2).startsWith("hello back\n"));
        // the reply was read on screen: its read receipt reaches the other side
        waitFor(() -> got.stream().anyMatch(m -> "424242".equals(m.getPacketID()) && m.getExtension("reding") != null));
    }

    @Test
    public void roomChatSendsAndShowsMessagesPlaysAYoutubeLinkAndRenames() throws Exception {
        // The current time in the room name keeps rooms and their history from earlier runs out of
        // this one.
        String roomJid = "i9room" + System.currentTimeMillis() + "@conference.chat.example";
        MultiUserChat peerRoom = new MultiUserChat(peer, roomJid);
        // The peer joins first, so the room has an occupant to receive the app's message.
        peerRoom.join("s9bnick");
        // joined the way the app's join tasks join
        MultiUserChat muc = new MultiUserChat(service.getConnection(ME), roomJid);
        // Registered in the service's per-account room map before joining, so the service and
        // screen find this MultiUserChat by the room JID.
        service.getMucRooms(ME).put(roomJid, muc);
        DiscussionHistory history = new DiscussionHistory();
        // Zero history stanzas: the join replays nothing earlier, so the list holds only this
        // test's traffic.
        history.setMaxStanzas(0);
        MelodyService.join(muc, "s9anick", null, history, 10000, new Presence(Presence.Type.available),
                PreferenceManager.getDefaultSharedPreferences(app));
        // Unlike the one-to-one test, the account extra is given so the screen resolves the room
        // under ME.
        ActivityChatDetails screen = Robolectric.buildActivity(ActivityChatDetails.class, new Intent(app, ActivityChatDetails.class)
                .putExtra("account", ME).putExtra("jid", roomJid)).setup().get();
        ListView list = screen.findViewById(R.id.chatd_messages);

        ((EditText) screen.findViewById(R.id.chatd_input)).setText("hello room");
        screen.findViewById(R.id.chatd_send).performClick();
        Message received;
        // Only stanzas with a body count; each nextMessage call waits up to 10 s.
        do {
            received = peerRoom.nextMessage(10000); // the room's subject line comes first
        } while (received.getBody() == null);
        assertEquals("hello room", received.getBody());
        peerRoom.sendMessage("hi from s9b");
        // A short YouTube link; the screen shows it as the bare video id, so its row reads
        // "s9bnick: see abc123".
        peerRoom.sendMessage("see https://youtu.be/abc123");
        String delivered = screen.getString(R.string.chatd_state_stlam);
        // Waits until the app's own room message shows the delivered state and the link row has
        // been rewritten; other occupants' rows are prefixed with their nickname.
        waitFor(() -> shown(list).stream().anyMatch(s -> s.startsWith("hello room\n") && s.endsWith(delivered))
                && shown(list).stream().anyMatch(s -> s.startsWith("s9bnick: see abc123\n")));
        List<String> rows = shown(list);
        assertTrue(rows.stream().anyMatch(s -> s.startsWith("s9bnick: hi from s9b\n")));

        // Finds the link row's position; the loop relies on the wait above, which proved such a
        // row exists.
        int youtube = 0;
        while (!rows.get(youtube).startsWith("s9bnick: see abc123\n")) {
            youtube++;
        }
        // The adapter item behind that row is a ChatContact typed "youtube" whose uri is the bare
        // video id.
        ChatContact link = (ChatContact) list.getAdapter().getItem(youtube);
        assertEquals("youtube", link.getType());
        assertEquals("abc123", link.getUri());
        // Clicking the row opens a dialog holding a YouTubePlayerView, found by searching the
        // latest dialog's view tree.
        list.performItemClick(list.getAdapter().getView(youtube, null, list), youtube, youtube);
        YouTubePlayerView player = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), YouTubePlayerView.class);
        // Polled because the player loads asynchronously; its first child is read as a TextView
        // whose text must reference v=abc123.
        waitFor(() -> ((TextView) player.getChildAt(0)).getText().toString().contains("v=abc123"));

        // Renaming goes through the options menu item, which opens an AlertDialog whose EditText
        // takes the new nickname.
        shadowOf(screen).clickMenuItem(R.id.chatd_nickname);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        find(rename.getWindow().getDecorView(), EditText.class).setText("s9anew");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the server call runs off the main thread: it lands while the main looper stands still
        for (long end = System.currentTimeMillis() + 15000; !"s9anew".equals(muc.getNickname()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // Asserted after the bounded loop so a timeout fails showing the nickname actually held.
        assertEquals("s9anew", muc.getNickname());
        // After the change succeeds the screen also stores the new nickname under "some_key" in
        // its static preferences.
        waitFor(() -> "s9anew".equals(ActivityChatDetails.preferences.getString("some_key", null)));
    }

    /** Each row as drawn: its text, a new line, its time and delivery state. */
    private static List<String> shown(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no convertView inflates a fresh row, so the text reflects the adapter's
            // current data rather than rows already attached.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.chatd_text)).getText() + "\n"
                    + ((TextView) row.findViewById(R.id.chatd_time)).getText());
        }
        return rows;
    }

    /**
     * Depth-first search of the view tree, the root included, returning the first view of the
     * given type or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
