/*
 * Starts the app's MelodyService logged in as s6a and opens a second connection as s6b, which
 * sends packets to the service. The peer's listener copies every packet it receives into peerGot,
 * so tests can look for the service's replies. Each test then polls with waitFor until the effect
 * shows up: a row read back through the content provider, state in AppRegistry or static fields, a
 * notification, or a reply. Bodies, ids and room names carry a clock value so that leftovers from
 * earlier runs on the same server and database are not matched.
 */
package com.talreto.light.xmpp.listeners;

import static com.talreto.light.testutil.XmppTestSupport.notified;
import static com.talreto.light.testutil.XmppTestSupport.serverSays;
import static com.talreto.light.testutil.XmppTestSupport.startService;
import static com.talreto.light.testutil.XmppTestSupport.stopService;
import static com.talreto.light.testutil.XmppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ChatContact;
import com.talreto.light.android.Chats.ImageUtils;
import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.chat.ChatHistory;
import com.talreto.light.roster.Contact;
import com.talreto.light.testutil.XmppTestSupport;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.Ping;
import org.jivesoftware.smackx.packet.ReceiptExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** What the service does with the packets s6b and the server send to s6a. */
@RunWith(RobolectricTestRunner.class)
public class XmppListenersTest {

    private static final String ME = "s6a@chat.example";
    private static final String PEER = "s6b@chat.example";

    private MelodyService service;
    private XMPPConnection peer;
    /**
     * Packets are added on the connection's thread while test threads stream the list;
     * copy-on-write iteration never throws ConcurrentModificationException during that overlap.
     */
    private final List<Packet> peerGot = new CopyOnWriteArrayList<>();

    @Before
    public void logIn() throws Exception {
        service = startService("s6a");
        peer = XmppTestSupport.peer("s6b");
        // The filter accepts every packet, so receipts, subject notices and IQ results all land in
        // peerGot.
        peer.addPacketListener(peerGot::add, p -> true);
    }

    @After
    public void logOut() throws Exception {
        peer.disconnect();
        stopService(service);
    }

    /**
     * Returns the "received" column of the last message row that matches the selection, or null
     * when no row matches; waitFor uses null to mean not stored yet. try-with-resources closes the
     * cursor on every path.
     */
    private String stored(String where, String... args) {
        try (Cursor c = service.getContentResolver().query(MelodyProvider.messageUri, null, where, args, null)) {
            return c.moveToLast() ? c.getString(c.getColumnIndex("received")) : null;
        }
    }

    @Test
    public void aPrivateMessageIsStoredListedNotifiedAndItsReceiptRequestAnswered() throws Exception {
        // A unique body keeps stored() from finding a row that an earlier run left with the same
        // jid.
        String body = "hello " + System.nanoTime();
        Message message = new Message(ME + "/test", Message.Type.chat);
        message.setBody(body);
        // A fixed id lets the test pick out the receipt, which must come back with this same id.
        message.setPacketID("777");
        message.addExtension(new ReceiptExtension(ReceiptExtension.REQUEST, null));
        peer.sendPacket(message);

        // The row is looked up by the sender's bare JID, not by the full JID with its resource.
        waitFor(() -> stored("jid = ? AND body = ?", PEER, body) != null);
        assertEquals(1, AppRegistry.contactStore.find(PEER).unreadCount);
        // The notification title is the sender's local part and its text is the body.
        waitFor(() -> notified(service, "s6b", body));
        // the receipt carries the message's id, where the sender's MessagePacketListener reads it
        waitFor(() -> peerGot.stream().anyMatch(p -> "777".equals(p.getPacketID())
                && p.getExtension("received", ReceiptExtension.NAMESPACE) != null));
    }

    @Test
    public void aClosedPrivateChatAnswersAUserOnceButNotTheOtherSidesNotice() throws Exception {
        // Sets nutmsgz, which this test uses as the closed-private-chat setting, before any
        // message arrives.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("nutmsgz", true).commit();
        Message hello = new Message(ME + "/test", Message.Type.chat);
        hello.setBody("hello");
        peer.sendPacket(hello);
        // The service answers the first hello with exactly one notice, a Message that has a
        // subject.
        waitFor(() -> notices().size() == 1);
        // the other side has closed its private chat too: its app answers with the same notice
        Message notice = (Message) notices().get(0);
        Message back = new Message(ME + "/test", Message.Type.chat);
        // The notice's own subject and body are sent back. The service must recognise this text as
        // a notice and not reply, or two closed sides would trade notices without end.
        back.setSubject(notice.getSubject());
        back.setBody(notice.getBody());
        peer.sendPacket(back);
        Ping ping = new Ping(); // answered after the notice is handled
        ping.setTo(ME + "/test");
        peer.sendPacket(ping);
        waitFor(() -> peerGot.stream().anyMatch(p -> ping.getPacketID().equals(p.getPacketID())));
        // The ping result shows that the earlier packet was handled; the extra wait gives a late
        // second notice time to arrive before the count is checked.
        Thread.sleep(500);
        assertEquals(1, notices().size());
    }

    /**
     * Picks out notices by their subject. Plain replies and receipts have none, so they are not
     * counted.
     */
    private List<Packet> notices() {
        return peerGot.stream().filter(p -> p instanceof Message && ((Message) p).getSubject() != null).collect(Collectors.toList());
    }

    @Test
    public void aReceiptMarksTheSentMessageDelivered() throws Exception {
        // The same id names both the stored outgoing row and the receipt that refers to it.
        String id = "" + System.currentTimeMillis();
        Contact chat = new Contact();
        chat.jid = PEER;
        // Saves an outgoing message with status send first, so the receipt finds a row to update.
        ChatHistory.saveMessage(new ChatContact(id, ImageUtils.currentTimestamp(), chat, "sent", true, "msg",
                ChatContact.MessageStatus.send, true, false, null, null, null, 0));
        Message receipt = new Message(ME + "/test", Message.Type.chat);
        receipt.setPacketID(id);
        receipt.addExtension(new ReceiptExtension(ReceiptExtension.RECEIVED, id));
        peer.sendPacket(receipt);

        // Delivery is shown by that row's received column changing to stlam.
        waitFor(() -> "stlam".equals(stored("jid = ? AND id = ?", PEER, id)));
    }

    @Test
    public void aRoomMessageIsKeptAndAMentionNotified() throws Exception {
        // A fresh room for each run means no occupants are left over from earlier runs.
        String room = "i6r" + System.currentTimeMillis() + "@conference.chat.example";
        MultiUserChat peerRoom = new MultiUserChat(peer, room);
        // The peer joins first so it can see s6anick's presence and send messages into the room.
        peerRoom.join("bobnick");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        // These two preferences are expected as properties on the room presence, as checked below.
        prefs.edit().putString("msgcolornew", "BLUE/01:01:2030").putString("nawrsimage", "nawrs3").commit();
        Presence status = new Presence(Presence.Type.available);
        status.setStatus("here");
        status.setMode(Presence.Mode.dnd);
        // as the rooms screen joins: listener, then the room in getMucRooms, then join
        MultiUserChat muc = new MultiUserChat(service.getConnection(ME), room);
        muc.addParticipantStatusListener(new MucParticipantListener(ME, room));
        service.getMucRooms(ME).put(room, muc);
        MelodyService.join(muc, "s6anick", null, new DiscussionHistory(), 10000, status, prefs);

        waitFor(() -> peerRoom.getOccupantPresence(room + "/s6anick") != null);
        Presence seen = peerRoom.getOccupantPresence(room + "/s6anick");
        assertEquals("here", seen.getStatus());
        assertEquals(Presence.Mode.dnd, seen.getMode());
        assertEquals("BLUE/01:01:2030", seen.getProperty("msgcolornew"));
        assertEquals("nawrs3", seen.getProperty("nawrsimage"));
        // Room presence also carries an entity-capabilities element.
        assertNotNull(seen.getExtension("c", "http://jabber.org/protocol/caps"));

        // This message has no mention. It is only checked as kept in getChatMessages.
        peerRoom.sendMessage("hi all");
        peerRoom.sendMessage("hey s6anick look");
        // A message that contains the service's own nick is notified. The title is the room's
        // local part and the text is "nick:body".
        waitFor(() -> notified(service, room.split("@")[0], "bobnick:hey s6anick look"));
        assertEquals("hi all", service.getChatMessages(ME, room).stream()
                .filter(m -> "bobnick".equals(m.getNickname())).findFirst().get().getBody());
        // The room's contact entry shows the last message body as its status line.
        assertEquals("hey s6anick look", AppRegistry.contactStore.find(room).statusMessage);
    }

    @Test
    public void theServerAccountSetsFundsRankAndVipBanner() throws Exception {
        // The modulo keeps the number to at most five digits and varies it per run, so a fundsInfo
        // value left over from an earlier test cannot pass.
        String funds = "" + System.nanoTime() % 100000;
        // Each line from the server account sets a static field: "your funds N" sets fundsInfo to
        // just N, "tmez gold" makes tmezInfo contain gold, and "vip …" sets vipMessage to the rest
        // of the text, compared here after trim.
        serverSays(ME, "your funds " + funds);
        serverSays(ME, "tmez gold");
        serverSays(ME, "vip Welcome " + funds);

        waitFor(() -> funds.equals(MessagePacketListener.fundsInfo)
                && MessagePacketListener.tmezInfo.contains("gold")
                && MelodyService.vipMessage.trim().equals("Welcome " + funds));
        MelodyService.vipMessage = ""; // the banner would play its sound in later tests' main screens
    }

    @Test
    public void aFriendRequestIsListedNotifiedAcceptedAndThePresenceFollowed() throws Exception {
        // no entry for s6b on s6a's roster, as an earlier run leaves one
        service.removeRosterEntry(ME, PEER);
        // Removal is asynchronous; the test waits for the roster to drop the entry before
        // subscribing again.
        waitFor(() -> service.getRoster(ME).getEntry(PEER) == null);
        // The peer accepts the subscription request that s6a sends when it saves the entry.
        // Together with the peer's own subscribe, this gives type both.
        peer.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(ME);
        peer.sendPacket(subscribe);
        // The request is listed under the peer's bare JID with type adfrind.
        waitFor(() -> AppRegistry.contactRoster.getContact(PEER) != null
                && AppRegistry.contactRoster.getContact(PEER).type == Contact.ContactType.adfrind);
        // The notification title comes from R.string.friendrequest and its text is the requester's
        // bare JID.
        waitFor(() -> notified(service, service.getString(R.string.friendrequest), PEER));

        service.saveRosterEntry(ME, PEER, "s6b", "");
        waitFor(() -> peer.getRoster().getEntry(ME) != null
                && peer.getRoster().getEntry(ME).getType() == RosterPacket.ItemType.both);
        Presence away = new Presence(Presence.Type.available);
        away.setMode(Presence.Mode.away);
        away.setStatus("busy");
        peer.sendPacket(away);
        // Away mode maps to presenceLevel 3, and the status is shown in parentheses: "busy"
        // becomes "(busy)".
        waitFor(() -> AppRegistry.contactRoster.getContact(PEER).presenceLevel == 3
                && "(busy)".equals(AppRegistry.contactRoster.getContact(PEER).statusMessage));
    }

    @Test
    public void aRoomInvitationIsListedAndNotified() throws Exception {
        String name = "i6inv" + System.currentTimeMillis();
        MultiUserChat room = new MultiUserChat(peer, name + "@conference.chat.example");
        room.join("bobnick");
        room.invite(ME, "come");
        // The invitation is listed under the room's local part, not the full room address, with
        // type invite.
        waitFor(() -> AppRegistry.contactRoster.getContact(name) != null
                && AppRegistry.contactRoster.getContact(name).type == Contact.ContactType.invite);
        // The title is a fixed Arabic prefix followed by the room name; the text is the inviter's
        // bare JID, a colon and the reason.
        waitFor(() -> notified(service, "دعوة إلى غرفة " + name, PEER + ": come"));
    }

    @Test
    public void aFileOfferIsQueuedAndNotified() throws Exception {
        File file = File.createTempFile("i6file", ".txt");
        Files.write(file.toPath(), "data".getBytes());
        // A file offer goes to a full JID, so it is addressed to the service's test resource.
        new FileTransferManager(peer).createOutgoingFileTransfer(ME + "/test").sendFile(file, "a file");
        // Offers are queued in the static fileTransferRequests list and matched here by file name.
        waitFor(() -> MelodyService.fileTransferRequests.stream().anyMatch(r -> file.getName().equals(r.getFileName())));
        waitFor(() -> notified(service, null, PEER + ": " + file.getName()));
    }

    @Test
    public void aPingIsAnswered() throws Exception {
        Ping ping = new Ping();
        ping.setTo(ME + "/test");
        peer.sendPacket(ping);
        // The answer must be a RESULT IQ with the ping's own packet id.
        waitFor(() -> peerGot.stream().anyMatch(p -> ping.getPacketID().equals(p.getPacketID())
                && ((IQ) p).getType() == IQ.Type.RESULT));
    }
}
