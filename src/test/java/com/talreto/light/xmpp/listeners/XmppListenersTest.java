package com.talreto.light.xmpp.listeners;

import static com.talreto.light.testutil.XmppTestSupport.notified;
import static com.talreto.light.testutil.XmppTestSupport.startService;
import static com.talreto.light.testutil.XmppTestSupport.stopService;
import static com.talreto.light.testutil.XmppTestSupport.waitFor;

import com.talreto.light.R;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.roster.Contact;
import com.talreto.light.testutil.XmppTestSupport;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.Ping;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J8-J11: presence, friend requests, room invitations, file offers and pings s6b sends to s6a. */
@RunWith(RobolectricTestRunner.class)
public class XmppListenersTest {

    private static final String ME = "s6a@chat.example";
    private static final String PEER = "s6b@chat.example";

    private MelodyService service;
    private XMPPConnection peer;
    private final List<Packet> peerGot = new CopyOnWriteArrayList<>();

    @Before
    public void logIn() throws Exception {
        service = startService("s6a");
        peer = XmppTestSupport.peer("s6b");
        peer.addPacketListener(peerGot::add, p -> true);
    }

    @After
    public void logOut() throws Exception {
        peer.disconnect();
        stopService(service);
    }

    @Test
    public void aFriendRequestIsListedNotifiedAcceptedAndThePresenceFollowed() throws Exception {
        // no entry for s6b on s6a's roster, as an earlier run leaves one
        service.removeRosterEntry(ME, PEER);
        waitFor(() -> service.getRoster(ME).getEntry(PEER) == null);
        peer.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(ME);
        peer.sendPacket(subscribe);
        waitFor(() -> AppRegistry.contactRoster.getContact(PEER) != null
                && AppRegistry.contactRoster.getContact(PEER).type == Contact.ContactType.adfrind);
        waitFor(() -> notified(service, service.getString(R.string.friendrequest), PEER));

        service.saveRosterEntry(ME, PEER, "s6b", "");
        waitFor(() -> peer.getRoster().getEntry(ME) != null
                && peer.getRoster().getEntry(ME).getType() == RosterPacket.ItemType.both);
        Presence away = new Presence(Presence.Type.available);
        away.setMode(Presence.Mode.away);
        away.setStatus("busy");
        peer.sendPacket(away);
        waitFor(() -> AppRegistry.contactRoster.getContact(PEER).presenceLevel == 3
                && "(busy)".equals(AppRegistry.contactRoster.getContact(PEER).statusMessage));
    }

    @Test
    public void aRoomInvitationIsListedAndNotified() throws Exception {
        String name = "i6inv" + System.currentTimeMillis();
        MultiUserChat room = new MultiUserChat(peer, name + "@conference.chat.example");
        room.join("bobnick");
        room.invite(ME, "come");
        waitFor(() -> AppRegistry.contactRoster.getContact(name) != null
                && AppRegistry.contactRoster.getContact(name).type == Contact.ContactType.invite);
        waitFor(() -> notified(service, "دعوة إلى غرفة " + name, PEER + ": come"));
    }

    @Test
    public void aFileOfferIsQueuedAndNotified() throws Exception {
        File file = File.createTempFile("i6file", ".txt");
        Files.write(file.toPath(), "data".getBytes());
        new FileTransferManager(peer).createOutgoingFileTransfer(ME + "/test").sendFile(file, "a file");
        waitFor(() -> MelodyService.fileTransferRequests.stream().anyMatch(r -> file.getName().equals(r.getFileName())));
        waitFor(() -> notified(service, null, PEER + ": " + file.getName()));
    }

    @Test
    public void aPingIsAnswered() throws Exception {
        Ping ping = new Ping();
        ping.setTo(ME + "/test");
        peer.sendPacket(ping);
        waitFor(() -> peerGot.stream().anyMatch(p -> ping.getPacketID().equals(p.getPacketID())
                && ((IQ) p).getType() == IQ.Type.RESULT));
    }
}
