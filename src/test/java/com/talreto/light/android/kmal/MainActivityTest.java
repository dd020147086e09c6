/*
 * Robolectric tests of MainActivity for the account s8a, with the service started before each test
 * and stopped after it. They click menu items and check the intents that get started. They also
 * drive the VIP banner and its MediaPlayer, and count unread chats in the tabs before filtering
 * them with search. The rest toggle the online status through its dialog, send a support message
 * that an admin peer must receive, and log out. Peers send messages through the say helper, and
 * waitFor polls for the results that arrive on other threads.
 */
package com.talreto.light.android.kmal;

import static com.talreto.light.testutil.XmppTestSupport.peer;
import static com.talreto.light.testutil.XmppTestSupport.startService;
import static com.talreto.light.testutil.XmppTestSupport.stopService;
import static com.talreto.light.testutil.XmppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.chatlist.Contact;
import com.talreto.light.testutil.XmppTestSupport;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The main screen of the logged-in account s8a against the local server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ME = "s8a@chat.example";

    private MelodyService service;
    private MainActivity activity;

    @Before
    public void open() throws Exception {
        // The service is started before the activity is built, so the screen comes up with the
        // account's service already running.
        service = startService("s8a");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void close() throws Exception {
        stopService(service);
    }

    /** A message from the peer to the app's session (its full jid: it may not have sent its presence yet). */
    private void say(String from, String body) throws Exception {
        // The peer logs in under the given name and addresses the session's full jid taken from
        // getUser(). It disconnects as soon as the packet is sent.
        XMPPConnection peer = peer(from);
        Message message = new Message(service.getConnection(ME).getUser(), Message.Type.chat);
        message.setBody(body);
        peer.sendPacket(message);
        peer.disconnect();
    }

    @Test
    public void theMenuOpensTheAdminFormsAndSharesTheApp() {
        // The msgsendz item must open DataFormActivity for the admin msg-users node and name the
        // account in the extras.
        shadowOf(activity).clickMenuItem(R.id.msgsendz);
        Intent broadcast = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataFormActivity.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("http://jabber.org/protocol/admin#msg-users", broadcast.getStringExtra("node"));
        assertEquals(ME, broadcast.getStringExtra("account"));
        // The msgsendvip item opens the same kind of form, this time for the vipmsg node.
        shadowOf(activity).clickMenuItem(R.id.msgsendvip);
        assertEquals("http://jabber.org/protocol/admin#vipmsg", shadowOf(activity).getNextStartedActivity().getStringExtra("node"));

        shadowOf(activity).clickMenuItem(R.id.shari);
        // The share intent is wrapped in a chooser, so the ACTION_SEND intent is read from
        // EXTRA_INTENT and its text must contain a link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://"));
    }

    @Test
    public void aVipMessageFromTheServerShowsItsBanner() throws Exception {
        // An empty MediaInfo is returned for every source so that the shadow player accepts
        // whatever data source the banner gives it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        XmppTestSupport.serverSays(ME, "vip Welcome all");
        TouchyWebView banner = activity.findViewById(R.id.vip);
        // The wait ends only when the banner is visible and its last loaded data contains the VIP
        // text.
        waitFor(() -> banner.getVisibility() == View.VISIBLE && shadowOf(banner).getLastLoadData() != null
                && shadowOf(banner).getLastLoadData().data.contains("Welcome all"));
        MelodyService.vipMessage = ""; // the banner would play its sound in later tests' main screens
    }

    @Test
    public void aVipMessageKeepsOnePlayerAcrossResumesAndReleasesItOnDestroy() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The static message is set before a second activity is built so that this activity
        // creates a player during setup.
        MelodyService.vipMessage = "Welcome all";
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper runs the work posted during setup and resume.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer first = main.get().mediaPlayer;
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        main.pause().stop().destroy();
        // The static is cleared before the assertion, so a failure does not leave the banner
        // active for later tests.
        MelodyService.vipMessage = "";
        // The player created first must end in the END state once the activity is destroyed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void threeTabsCountTheUnreadMessagesAndSearchFiltersTheChats() throws Exception {
        TabLayout tabs = activity.findViewById(R.id.tabsx);
        assertEquals(3, tabs.getTabCount());
        // Tab 1 is the chats tab, and its title lives in the tab's custom view.
        TextView chatsTitle = tabs.getTabAt(1).getCustomView().findViewById(R.id.tab);
        say("s8b", "hi from b");
        say("s8c", "hi from c");
        // Two different peers each send one message, so the chats title must end with "(2)".
        waitFor(() -> chatsTitle.getText().toString().endsWith("(2)"));

        ListView chats = activity.findViewById(R.id.users_chats);
        assertEquals(2, chats.getAdapter().getCount());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_searchv).getActionView();
        // Submitting "s8c" must narrow the list to one Contact, and that contact's jid is checked.
        search.setQuery("s8c", true);
        waitFor(() -> chats.getAdapter().getCount() == 1);
        assertEquals("s8c@chat.example", ((Contact) chats.getAdapter().getItem(0)).jid);
    }

    @Test
    public void statusGoesOffThenOnAndASupportMessageReachesTheAdmin() throws Exception {
        // The first confirmation takes the account offline and shows the status_ofline icon. The
        // second confirmation brings it back online.
        shadowOf(activity).clickMenuItem(R.id.statuszx);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        waitFor(() -> !service.isConnected(ME));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(R.drawable.status_ofline,
                shadowOf(toolbar.getMenu().findItem(R.id.statuszx).getIcon()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.statuszx);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        waitFor(() -> service.isConnected(ME));

        XMPPConnection admin = peer("admin");
        try {
            // The collector is created before the support message is sent, so a reply that arrives
            // early is still caught.
            PacketCollector inbox = admin.createPacketCollector(new FromContainsFilter(ME));
            // The nanoTime suffix makes the text unique, and the loop skips any other packets from
            // this jid until that text turns up.
            String text = "i8 help " + System.nanoTime();
            shadowOf(activity).clickMenuItem(R.id.support);
            Dialog support = ShadowDialog.getLatestDialog();
            ((EditText) support.findViewById(R.id.help_description_tv)).setText(text);
            support.findViewById(R.id.help_description_button).performClick();
            Message got;
            do {
                // Each packet is waited for up to 10000 milliseconds.
                got = (Message) inbox.nextResult(10000);
            } while (!text.equals(got.getBody()));
        } finally {
            // The admin connection is closed even when the wait fails.
            admin.disconnect();
        }
    }

    @Test
    public void logoutRemovesTheAccountAndOpensTheLogin() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.accounts);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !service.isConnected(ME));
        // The logout must leave no account rows behind.
        try (Cursor accounts = activity.getContentResolver().query(MelodyProvider.accountUri, null, null, null, null)) {
            assertEquals(0, accounts.getCount());
        }
        // After logout the activity named rxsem must be the next one started.
        assertEquals(rxsem.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
