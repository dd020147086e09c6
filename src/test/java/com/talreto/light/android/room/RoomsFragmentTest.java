/*
 * Drives the rooms tab of MainActivity against a live conference service, with s8a logged in
 * through MelodyService and s8b connected as a plain Smack client that owns rooms or runs
 * discovery. Each test finds the RoomsFragment among the support fragments, calls onRefresh and
 * then polls with waitFor, which idles the main looper between checks, until the list shows what
 * the server holds. The find, roomsTab and position helpers search the view tree, the fragment
 * list and the adapter rows. Teardown leaves every room the service would rejoin before it
 * disconnects the host and stops the service, so rooms joined in one test do not follow into the
 * next.
 */
package com.talreto.light.android.room;

import static com.talreto.light.testutil.XmppTestSupport.peer;
import static com.talreto.light.testutil.XmppTestSupport.startService;
import static com.talreto.light.testutil.XmppTestSupport.stopService;
import static com.talreto.light.testutil.XmppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ActivityChatDetails;
import com.talreto.light.android.kmal.MainActivity;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.AppRegistry;

import java.util.ArrayList;
import java.util.Iterator;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J28-J30: the rooms tab of s8a against the local server's conference service. */
@RunWith(RobolectricTestRunner.class)
public class RoomsFragmentTest {

    /**
     * The full JID the service logs in as; getRejoinInfos and getMucRooms are both keyed by it.
     */
    private static final String ME = "s8a@chat.example";
    /**
     * The text of the country header that position matches against a group entry's payload.
     */
    private static final String SYRIA = "\u0633\u0640\u0640\u0648\u0631\u064a\u0627";

    private MelodyService service;
    private XMPPConnection host;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @Before
    public void open() throws Exception {
        host = peer("s8b");
        service = startService("s8a");
        // setup() takes the activity through create, start and resume, so the fragments already
        // have views when a test looks them up.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
    }

    @After
    public void close() throws Exception {
        // The keys are copied into a list first, so the loop does not iterate a map that
        // leaveGroupChat could change.
        for (String room : new ArrayList<>(service.getRejoinInfos(ME).keySet())) {
            service.leaveGroupChat(ME, room);
        }
        host.disconnect();
        stopService(service);
    }

    /** The view under root showing exactly the text, or null. */
    private static View find(View root, String text) {
        // The search is depth-first and returns the first match in child order; the whole text
        // must match, so a label that only contains the text is not returned.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no RoomsFragment is attached, and the test then fails on getView.
     */
    private static RoomsFragment roomsTab(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RoomsFragment) {
                return (RoomsFragment) f;
            }
        }
        return null;
    }

    /**
     * Group header rows match on their payload and room rows on their key, the room JID. A null
     * adapter yields -1 instead of throwing, which lets waitFor poll before the first load has
     * bound an adapter.
     */
    private static int position(ListAdapter rooms, String payloadOrKey) {
        for (int i = 0; rooms != null && i < rooms.getCount(); i++) {
            Entry entry = (Entry) rooms.getItem(i);
            if (payloadOrKey.equals(entry.isGroup() ? entry.getPayload() : entry.key)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aCountryRoomIsListedUnderItsCountryShowsItsVisitorsAndIsJoinedOnceTheNickIsFree() throws Exception {
        // The timestamp gives each run its own room, so a room left on the server by an earlier
        // run cannot collide with it.
        String room = "i8room" + System.currentTimeMillis() + "@conference.chat.example";
        MultiUserChat hosted = new MultiUserChat(host, room);
        // The host joins under the same nick the app will use, so the app's first join meets a
        // nickname conflict that changeNickname clears later.
        hosted.join("s8a");
        Form form = hosted.getConfigurationForm().createAnswerForm();
        // listed by the server as "<name> (1)", a name with parentheses of its own
        form.setAnswer("muc#roomconfig_roomname", "\u0633\u0648\u0631\u064a\u0627 (i8)");
        form.setAnswer("muc#roomconfig_persistentroom", false);
        hosted.sendConfigurationForm(form);

        RoomsFragment fragment = roomsTab(activity);
        fragment.onRefresh();
        ListView rooms = fragment.getView().findViewById(R.id.recyclerView);
        waitFor(() -> position(rooms.getAdapter(), SYRIA) >= 0);
        int header = position(rooms.getAdapter(), SYRIA);
        // Clicking the header opens its group; the room's row is then expected directly below it,
        // at header + 1.
        rooms.performItemClick(null, header, header);
        waitFor(() -> position(rooms.getAdapter(), room) == header + 1);

        View row = rooms.getAdapter().getView(header + 1, null, rooms);
        // Only the first five characters are compared, "1/200" with the host as the single
        // occupant, and anything after them in the label is ignored.
        assertEquals("1/200", ((TextView) row.findViewById(R.id.room_list_occupantcount)).getText().toString().substring(0, 5));
        rooms.performItemClick(row, header + 1, header + 1);
        // The positive button leads to the visitors dialog, whose list holds the one occupant
        // nick, s8a.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_buttonx).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listisx) != null);
        Dialog visitors = ShadowDialog.getLatestDialog();
        ListView names = visitors.findViewById(R.id.listisx);
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("s8a", names.getAdapter().getItem(0));

        // Joining with the taken nick shows the Thisnameisintheroom text; once the host renames
        // itself, Re_enter retries and this time the chat screen opens with the room JID as its
        // "jid" extra.
        visitors.findViewById(R.id.joine_button).performClick();
        View content = activity.findViewById(android.R.id.content);
        String taken = activity.getString(R.string.Thisnameisintheroom);
        waitFor(() -> find(content, taken) != null);
        hosted.changeNickname("host");
        find(content, activity.getString(R.string.Re_enter)).performClick();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still
        // take it afterwards.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityChatDetails.class.getName(), chat.getComponent().getClassName());
        assertEquals(room, chat.getStringExtra("jid"));
    }

    /** The rooms tab of a recreated main screen (a rotation) lists its rooms with the new screen. */
    @Test
    public void aRecreatedScreenListsTheRoomsWithItself() throws Exception {
        // The test first waits until the adapter is bound to the original activity, so the later
        // check shows that the recreated screen gets an adapter holding its own context.
        ListView before = roomsTab(activity).getView().findViewById(R.id.recyclerView);
        roomsTab(activity).onRefresh();
        waitFor(() -> before.getAdapter() != null && ((RoomListAdapter) before.getAdapter()).getContext() == activity);
        // recreate() destroys and rebuilds the activity, so roomsTab(recreated) reads the fragment
        // from the new fragment manager.
        MainActivity recreated = screen.recreate().get();
        ListView rooms = roomsTab(recreated).getView().findViewById(R.id.recyclerView);
        waitFor(() -> rooms.getAdapter() != null && ((RoomListAdapter) rooms.getAdapter()).getContext() == recreated);
    }

    @Test
    public void aRoomIsCreatedFromTheAddRoomDialog() throws Exception {
        String name = "i8new" + System.currentTimeMillis();
        // a room added before, whose key sorts after the new one's
        Entry earlier = new Entry();
        earlier.key = "z" + name + "@conference.chat.example";
        AppRegistry.roomManager.addEntry(earlier);
        shadowOf(activity).clickMenuItem(R.id.add_rooms);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.room_name)).setText(name);
        add.findViewById(R.id.positive_button).performClick();
        String room = name + "@conference.chat.example";
        // The room appears among the rejoin infos once the service has created and joined it.
        waitFor(() -> service.getRejoinInfos(ME).containsKey(room));
        try {
            boolean listed = false;
            // Discovery runs through the host's connection, which confirms that the server itself
            // lists the room.
            DiscoverItems items = new ServiceDiscoveryManager(host).discoverItems("conference.chat.example");
            for (Iterator<DiscoverItems.Item> it = items.getItems(); it.hasNext(); ) {
                listed |= room.equals(it.next().getEntityID());
            }
            assertEquals(true, listed);
            assertEquals(room, AppRegistry.roomManager.entryList.get(0).key);
        } finally {
            // The room is destroyed in finally, so it leaves the server even when an assertion
            // fails.
            service.getMucRooms(ME).get(room).destroy("test over", null);
        }
    }
}
