/*
 * Checks the profile screen for another user, opened with a room occupant JID (room/nick) or a
 * bare JID. The main test prepares a peer with a vCard, an answer to the friend-count request and
 * a room presence carrying status, do-not-disturb mode and a caps element, joins the app's account
 * to the same room, and then checks the card fields, presence, a rank pushed by the server, the
 * friend count, and that adding the friend puts the peer in the roster. open and text are shared
 * helpers, and await is also used by the own-profile tests so that polling advances the main
 * looper. The other two tests cover copying status before anything loads and how rank keywords map
 * to labels.
 */
package com.talreto.light.android.MemberAdapter.profail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.testutil.XmppTestSupport;
import com.talreto.light.xmpp.listeners.MessagePacketListener;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Another user's profile, opened from a room occupant (J33), against the local ejabberd. */
@RunWith(RobolectricTestRunner.class)
public class PageProfailShowTest {

    /**
     * Set only by tests that connect and released in tearDown; the null checks cover the tests
     * that never connect.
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

    /** XmppTestSupport.waitFor with the main looper's clock running, for the screen's delayed posts. */
    static void await(final Callable<Boolean> condition) throws Exception {
        // Each poll first advances the main looper's clock by 100 ms, so handlers the screen
        // posted with a delay run between checks; plain waitFor would leave them queued.
        XmppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return condition.call();
            }
        });
    }

    /**
     * Opens the screen with only the jid extra and runs it through create, start and resume.
     */
    private static PageProfailShow open(String jid) {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(PageProfailShow.class,
                new Intent(app, PageProfailShow.class).putExtra("jid", jid)).setup().get();
    }

    private static String text(PageProfailShow activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void occupantProfileShowsCardPresenceRankFriendCountAndAddsFriend() throws Exception {
        // s11b starts outside s11a's roster (Smack 3.2.1's removeEntry sends "ask", which ejabberd refuses)
        XmppTestSupport.ejabberdctl("delete_rosteritem", "s11a", "chat.example", "s11b", "chat.example");

        // The peer logs in before the app's service so its listener and room presence are in place
        // when the screen asks.
        peer = XmppTestSupport.peer("s11b");
        VCard card = new VCard();
        card.setNickName("Bee Eleven");
        card.setAddressFieldHome("CTRY", "Oman");
        // Stored as free text and expected back on screen unchanged.
        card.setField("BDAY", "7:3:1999");
        // The organization field is where the screen reads the value it shows in frommy.
        card.setOrganization("female");
        card.save(peer);
        // Answers a friend-count request with a normal message whose property name embeds the
        // peer's roster size; with 3 entries, for example, the property is "Frind_Number3" with
        // value 4, and the screen must show that size in frindnumber.
        peer.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                // The peer's app answers "Show_Frind" as MessagePacketListener does.
                if (packet.getProperty("Show_Frind") != null) {
                    Message done = new Message(packet.getFrom(), Message.Type.normal);
                    done.setProperty("Frind_Number" + peer.getRoster().getEntryCount(), 4);
                    done.setThread("s11b@chat.example");
                    // A time-based id gives each answer its own packet id.
                    done.setPacketID("" + System.currentTimeMillis());
                    peer.sendPacket(done);
                }
            }
        }, new PacketFilter() {
            // Accepts every packet; the property check in the listener picks out the request.
            public boolean accept(Packet packet) {
                return true;
            }
        });
        String room = "i11room" + System.currentTimeMillis() + "@conference.chat.example";
        MultiUserChat peerRoom = new MultiUserChat(peer, room);
        // Rewrites the peer's room presence before it is sent, adding status text, dnd mode and a
        // caps element, which the screen then shows for the occupant.
        peerRoom.addPresenceInterceptor(new PacketInterceptor() {
            public void interceptPacket(Packet packet) {
                ((Presence) packet).setStatus("reading");
                ((Presence) packet).setMode(Presence.Mode.dnd);
                packet.addExtension(new PacketExtension() {
                    public String getElementName() {
                        return "c";
                    }

                    public String getNamespace() {
                        return "http://jabber.org/protocol/caps";
                    }

                    public String toXML() {
                        return "<c xmlns=\"http://jabber.org/protocol/caps\" node=\"http://chat.example/caps_new\" ver=\"1.0\"/>";
                    }
                });
            }
        });
        // Joined after the interceptor is added, so the join presence already carries those
        // fields.
        peerRoom.join("bee");

        service = XmppTestSupport.startService("s11a");
        MultiUserChat muc = new MultiUserChat(service.getConnection("s11a@chat.example"), room);
        // Registered in the service's room map before joining, so the screen can resolve room/bee
        // through this MultiUserChat.
        service.getMucRooms("s11a@chat.example").put(room, muc);
        DiscussionHistory history = new DiscussionHistory();
        // No history is replayed on join.
        history.setMaxStanzas(0);
        MelodyService.join(muc, "ay", null, history, 10000, new Presence(Presence.Type.available),
                PreferenceManager.getDefaultSharedPreferences(service));

        // The occupant JID names the peer by its room nickname, not its bare JID.
        final PageProfailShow profile = open(room + "/bee");
        // Once the nickname shows, the vCard has loaded, so the other card fields are checked
        // directly without waiting.
        await(() -> "Bee Eleven".equals(text(profile, R.id.myname)));
        assertEquals("Oman", text(profile, R.id.addres));
        assertEquals("7:3:1999", text(profile, R.id.mylad));
        assertEquals("female", text(profile, R.id.frommy));
        // Status text and mode come from the intercepted room presence; dnd is shown as the
        // do_not_disturb string.
        assertEquals("reading", text(profile, R.id.status_title));
        assertEquals(profile.getString(R.string.do_not_disturb), text(profile, R.id.status_icon));

        // A server message to the app's account carries a rank keyword; the label appears
        // asynchronously, so the test waits for non-empty text before comparing.
        XmppTestSupport.serverSays("s11a@chat.example", "tmez\u0630\u0647\u0628\u064a");
        await(() -> text(profile, R.id.altmez).length() > 0);
        assertEquals(profile.getString(R.string.golden_distinction), text(profile, R.id.altmez));

        final Button add = profile.findViewById(R.id.addfrind);
        // The button is visible because the peer was removed from the roster at the start.
        assertEquals(View.VISIBLE, add.getVisibility());
        // Once the button is enabled the friend count is already shown, and it must equal the
        // peer's current roster size.
        await(() -> add.isEnabled());
        assertEquals(String.valueOf(peer.getRoster().getEntryCount()), text(profile, R.id.frindnumber));
        add.performClick();
        // Adding goes through the server and counts as done once the service's roster holds the
        // peer; then the app's contact list must have it and the button must be disabled.
        await(() -> service.getRoster("s11a@chat.example").getEntry("s11b@chat.example") != null);
        assertNotNull(AppRegistry.contactRoster.getContact("s11b@chat.example"));
        assertFalse(add.isEnabled());
    }

    @Test
    public void copyStatusOnAProfileOpenedOfflineDoesNotCrash() {
        // A bare JID with no service running, so no card or presence is ever loaded.
        PageProfailShow profile = open("bee@chat.example");
        profile.findViewById(R.id.copystatus).performClick(); // nothing loaded, so nothing to copy
    }

    @Test
    public void rankKeywordsShowTheirNamesAndOtherTextAsSent() {
        // No service runs here: the rank reaches the screen only through the listener registry.
        PageProfailShow profile = open("i11room@conference.chat.example/bee");
        // Each case is the rank text the listener stores, then the label expected on screen; the
        // cases run in order, so the last one shows text of two characters or fewer leaving the
        // label at the previous " star".
        String[][] cases = {
                {" \u0641\u0636\u064a", profile.getString(R.string.Silver_haracterization)},
                {" \u0645\u0644\u0643\u064a", profile.getString(R.string.Royal_distinction)},
                {" \u0643\u0631\u0633\u062a\u0627\u0644\u064a", profile.getString(R.string.Distinguished_hristaly)},
                {" \u0630\u0647\u0628\u064a", profile.getString(R.string.golden_distinction)},
                {" star", " star"},
                {"ab", " star"}}; // two characters or fewer: ignored, the last rank stays
        for (String[] c : cases) {
            // The static rank text is set before dispatching the TMYZ event, as the message
            // listener would; idle then runs the posted UI update before the label is read.
            MessagePacketListener.tmezInfo = c[0];
            AppRegistry.listenerRegistry.dispatch(77, "TMYZ", new Bundle(), null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[1], text(profile, R.id.altmez));
        }
    }
}
