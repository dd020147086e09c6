/*
 * Robolectric tests of the multi-user chat screens, with MelodyService logged in as s10a and a
 * separate Smack connection for s10b. joinRoom gives each test a new room name and seeds a room
 * contact and a rejoin entry, so the service joins that room as it starts; then the peer joins and
 * waitFor holds the test until the app sees it. leave() undoes this in turn: it leaves the room,
 * disconnects the peer and destroys the service. The tests drive ActivityChatDetails' occupants
 * dialog and owner menu, the Owner affiliations screen, SubjectActivity, and the ignore and block
 * actions. They poll for the server's effect because replies arrive on connection threads. Helpers
 * find the list inside a dialog, read the occupant rows as text and read one tab of the
 * affiliations pager.
 */
package com.talreto.light.android.room;

import static com.talreto.light.testutil.XmppTestSupport.peer;
import static com.talreto.light.testutil.XmppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ActivityChatDetails;
import com.talreto.light.android.Chats.ChatContact;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.chat.LabelValue;
import com.talreto.light.roster.Contact;
import com.talreto.light.testutil.XmppTestSupport;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The room screens against the local ejabberd: s10a (the app, owner as the room's creator, nick
 * "boss", emblem nawrs3) and s10b (a peer, nick "guest", name colour BLUE).
 */
@RunWith(RobolectricTestRunner.class)
public class RoomAdminTest {
    private static final String ACCOUNT = "s10a@chat.example";

    private Application app;
    private ServiceController<MelodyService> controller;
    private MelodyService service;
    private XMPPConnection guest;
    private MultiUserChat guestRoom;
    private String room;

    /** The app logs in and joins the room it was in (the service's rejoin); the peer joins too. */
    @Before
    public void joinRoom() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // nanoTime modulo 10^9 gives at most nine digits, for example 12345678901234 gives
        // i10room678901234. Each run gets a new room, which the app creates and so owns.
        room = "i10room" + System.nanoTime() % 1000000000 + "@conference.chat.example";
        // Stores the emblem choice before the service starts, so the app's own occupant row shows
        // its emblem view.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nawrsimage", "nawrs3").commit();
        XmppTestSupport.insertAccount(app, "s10a");
        // the room's contact and rejoin entry, as the rooms tab's join left them before a reconnect
        Contact contact = new Contact();
        contact.jid = room;
        contact.type = Contact.ContactType.room;
        AppRegistry.contactRoster.addContact(contact);
        // Entered before the service is built, so the rejoin entry is there when it starts. The
        // label carries the nick "boss" under which the app rejoins.
        MelodyService.getInstance().getRejoinInfos(ACCOUNT).put(room, new LabelValue(room, "boss", null));
        controller = Robolectric.buildService(MelodyService.class).create().startCommand(0, 1);
        service = controller.get();
        // Checks both that the room is in the service's map and that it is joined, since the entry
        // alone does not mean the join has finished.
        waitFor(() -> service.getMucRooms(ACCOUNT).containsKey(room) && service.getMucRooms(ACCOUNT).get(room).isJoined());
        guest = peer("s10b");
        // Adds the msgcolornew property to every presence the peer sends, including its join; this
        // is what gives guest's name its colour in the app.
        guest.addPacketInterceptor(new PacketInterceptor() {
            @Override
            public void interceptPacket(Packet packet) {
                packet.setProperty("msgcolornew", "BLUE/01:01:2030");
            }
        }, new PacketTypeFilter(Presence.class));
        guestRoom = new MultiUserChat(guest, room);
        guestRoom.join("guest");
        // Waits until the app's room holds the guest's presence, so every test starts with both
        // occupants listed.
        waitFor(() -> muc().getOccupantPresence(room + "/guest") != null);
    }

    @After
    public void leave() {
        // Leaves the room while the service still has its connection, then disconnects the peer,
        // and destroys the service last.
        service.leaveGroupChat(ACCOUNT, room);
        guest.disconnect();
        controller.destroy();
    }

    private MultiUserChat muc() {
        // Looked up from the service each time, so it is always the service's current room object
        // for this account.
        return service.getMucRooms(ACCOUNT).get(room);
    }

    private ActivityChatDetails openRoom() {
        Intent intent = new Intent(app, ActivityChatDetails.class).putExtra("jid", room).putExtra("account", ACCOUNT);
        return Robolectric.buildActivity(ActivityChatDetails.class, intent).setup().get();
    }

    /** The rows of the occupants dialog of the chat screen: name, colour, emblem. */
    private static List<String> occupantRows(ActivityChatDetails chat) throws Exception {
        // Opening the menu item builds a new dialog; the latest dialog is taken to be that one.
        shadowOf(chat).clickMenuItem(R.id.chatd_occupants);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListAdapter rows = findList(dialog.getWindow().getDecorView()).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, null);
            TextView name = (TextView) row.findViewById(R.id.name);
            View badge = row.findViewById(R.id.nawrsimage);
            // Each row becomes its name, plus " BLUE" when its text colour is 0xFF0099CC, plus "
            // emblem" when an emblem view exists and is visible; for example "guest BLUE".
            texts.add(name.getText().toString() + (name.getCurrentTextColor() == 0xFF0099CC ? " BLUE" : "")
                    + (badge != null && badge.getVisibility() == View.VISIBLE ? " emblem" : ""));
        }
        // Dismissed so that repeated calls from waitFor do not pile up open dialogs.
        dialog.dismiss();
        return texts;
    }

    /**
     * Depth-first search in child order; returns the first ListView found, or null when the tree
     * has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The jids that one tab (page 0 owners .. 3 outcasts) of the affiliations screen lists. */
    private static List<String> tab(Owner owner, int page) {
        ViewPager pager = (ViewPager) owner.findViewById(R.id.viewpager);
        pager.setCurrentItem(page);
        // Selecting the page and idling lets the pager attach that page's fragment, so its view
        // exists. The next line relies on getItem returning the fragment that is shown.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment fragment = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        ListAdapter adapter = ((ListView) fragment.getView().findViewById(R.id.muc)).getAdapter();
        List<String> jids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item of the tab's list is an Affiliate and is reported by its bare jid.
            jids.add(((Affiliate) adapter.getItem(i)).getJid());
        }
        return jids;
    }

    /** Picks an item of the owner's moderation menu on "guest" (row 3 of the occupants). */
    private static void moderateGuest(ActivityChatDetails chat, int item) throws Exception {
        shadowOf(chat).clickMenuItem(R.id.chatd_occupants);
        android.app.Dialog occupants = ShadowDialog.getLatestDialog();
        // The rows are a group heading with a count, then that group's occupants, so index 3 is
        // guest: heading, boss, heading, guest.
        findList(occupants.getWindow().getDecorView()).performItemClick(null, 3, 3);
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The owner's menu has eight items; checking the count confirms this dialog is that menu
        // before an item index is clicked.
        assertEquals(8, menu.getListView().getAdapter().getCount());
        menu.getListView().performItemClick(null, item, item);
        occupants.dismiss();
    }

    @Test
    public void occupantsModerationAndAffiliations() throws Exception {
        ActivityChatDetails chat = openRoom();
        List<String> rows = occupantRows(chat);
        // The headings and their counts come from the app's strings; boss carries the emblem and
        // guest the coloured name.
        assertEquals("[ماستر [1], boss emblem, ضيف [1], guest BLUE]", rows.toString());

        // the owner's menu on "guest": revoke voice (1), grant it back (0), grant membership (2)
        moderateGuest(chat, 1);
        // After voice is revoked, guest is listed under a different heading with its own count,
        // which is what this polls for.
        waitFor(() -> occupantRows(chat).contains("صامت (1)"));
        moderateGuest(chat, 0);
        waitFor(() -> occupantRows(chat).contains("ضيف [1]"));
        moderateGuest(chat, 2);
        waitFor(() -> occupantRows(chat).contains("عضو دائم [1]"));

        // the affiliations screen lists owners and members; its add dialog bans the guest
        // (its tabs ask the server for their lists off the UI thread)
        AtomicBoolean listedOnMainThread = new AtomicBoolean();
        // Sets the flag if any MUCAdmin get query leaves from the main looper; the test ends by
        // expecting it never set.
        service.getConnection(ACCOUNT).addPacketInterceptor(p -> { if (Looper.myLooper() == Looper.getMainLooper()) listedOnMainThread.set(true); },
                p -> p instanceof MUCAdmin && ((IQ) p).getType() == IQ.Type.GET);
        shadowOf(chat).clickMenuItem(R.id.chatd_affiliations);
        // Built from the intent that the affiliations menu item started.
        Owner owner = Robolectric.buildActivity(Owner.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        waitFor(() -> tab(owner, 0).contains(ACCOUNT));
        // Tab 0 is owners and holds the app's account; tab 2 is members and holds s10b after the
        // membership grant.
        waitFor(() -> tab(owner, 2).contains("s10b@chat.example"));
        // a member row's edit menu makes s10b an admin
        ListView members = (ListView) ((FragmentPagerAdapter) ((ViewPager) owner.findViewById(R.id.viewpager)).getAdapter())
                .getItem(2).getView().findViewById(R.id.muc);
        // s10b is the only member, so row 0 is its row; its status icon opens the edit popup.
        members.getAdapter().getView(0, null, members).findViewById(R.id.status_iconx).performClick();
        PopupMenu edit = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with item 1, the item that makes the member an
        // admin.
        shadowOf(edit).getOnMenuItemClickListener().onMenuItemClick(edit.getMenu().getItem(1));
        // s10b moves from members (tab 2) to admins (tab 1), leaving members empty.
        waitFor(() -> tab(owner, 1).contains("s10b@chat.example") && tab(owner, 2).isEmpty());
        shadowOf(owner).clickMenuItem(R.id.add);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.jid)).setText("s10b@chat.example");
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(3);
        // Spinner position 3 picks the outcast list, matching tab 3. The ban also removes the
        // guest from the room, which the wait on isJoined shows.
        dialog.findViewById(R.id.positive_button).performClick();
        waitFor(() -> tab(owner, 3).contains("s10b@chat.example") && tab(owner, 1).isEmpty());
        waitFor(() -> !guestRoom.isJoined());
        assertFalse(listedOnMainThread.get());
    }

    @Test
    public void anOccupantWhoLeftBeforeTheMenuItemIsTappedIsLeftAlone() throws Exception {
        ActivityChatDetails chat = openRoom();
        shadowOf(chat).clickMenuItem(R.id.chatd_occupants);
        findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 3, 3);
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // the guest leaves while the owner's menu on it is open; the owner then grants membership
        guestRoom.leave();
        waitFor(() -> muc().getOccupant(room + "/guest") == null);
        // The grant is made on an occupant who has already left; the test expects no member to be
        // added and no exception thrown.
        menu.getListView().performItemClick(null, 2, 2);
        assertTrue(muc().getMembers().isEmpty());
    }

    @Test
    public void theSubjectOfARoomNotJoinedIsNotOffered() throws Exception {
        Intent intent = new Intent(app, SubjectActivity.class).putExtra("account", ACCOUNT).putExtra("jid", "i10none@conference.chat.example");
        // A room the account has not joined: the subject screen finishes during setup.
        assertTrue(Robolectric.buildActivity(SubjectActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void subjectWithEmojiReachesTheOtherOccupant() throws Exception {
        Intent intent = new Intent(app, SubjectActivity.class).putExtra("account", ACCOUNT).putExtra("jid", room);
        SubjectActivity subject = Robolectric.buildActivity(SubjectActivity.class, intent).setup().get();
        subject.findViewById(R.id.edit).performClick();
        EditText field = (EditText) subject.findViewById(R.id.subject_edit);
        field.setText("news ");
        // Puts the cursor at the end, so the picked emoji is inserted after "news ".
        field.setSelection(field.length());
        subject.findViewById(R.id.smileImage).performClick();
        PopupWindow panel = shadowOf(app).getLatestPopupWindow();
        assertTrue(panel.isShowing());
        ((GridView) panel.getContentView()).performItemClick(null, 0, 0);
        subject.findViewById(R.id.ok).performClick();
        assertFalse(panel.isShowing());
        waitFor(() -> "news \uD83D\uDE00".equals(guestRoom.getSubject()));
    }

    @Test
    public void blockedUserAndIgnoredNickAreDropped() throws Exception {
        // a long press in the occupants list ignores "guest"; the menu of s10b's chat blocks s10b
        ActivityChatDetails chat = openRoom();
        shadowOf(chat).clickMenuItem(R.id.chatd_occupants);
        ListView occupants = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // A long press on row 3 ignores guest; the rebuilt row then shows its blockuser view.
        occupants.getOnItemLongClickListener().onItemLongClick(occupants, null, 3, 3);
        View guestRow = occupants.getAdapter().getView(3, null, occupants);
        assertEquals(View.VISIBLE, guestRow.findViewById(R.id.blockuser).getVisibility());
        // (the row's avatar opens the occupant's profile)
        guestRow.findViewById(R.id.contactlist_pic).performClick();
        // The avatar opens the occupant's profile under its room jid, not its real jid.
        assertEquals(room + "/guest", shadowOf(chat).getNextStartedActivity().getStringExtra("jid"));
        Intent intent = new Intent(app, ActivityChatDetails.class).putExtra("jid", "s10b@chat.example").putExtra("account", ACCOUNT);
        // Blocks s10b from its direct chat screen, through that screen's menu.
        shadowOf(Robolectric.buildActivity(ActivityChatDetails.class, intent).setup().get()).clickMenuItem(R.id.roomadmin_block);

        Message direct = new Message(ACCOUNT, Message.Type.chat);
        direct.setBody("blocked words");
        guest.sendPacket(direct);
        guestRoom.sendMessage("ignored words");
        // Reads the guest's own copy of the room's messages until its line comes back, which shows
        // the room has relayed it to the app too.
        while (!"ignored words".equals(guestRoom.nextMessage(10000).getBody())) {
            // the room's subject line comes first
        }
        // a third occupant's line, which the room sends after the ignored one
        XMPPConnection third = peer("s10a");
        MultiUserChat thirdRoom = new MultiUserChat(third, room);
        thirdRoom.join("third");
        thirdRoom.sendMessage("seen words");
        List<String> bodies = new ArrayList<>();
        waitFor(() -> {
            // Rebuilt on each poll, so the list matches the service's messages at the moment "seen
            // words" appears.
            bodies.clear();
            for (ChatContact message : service.getChatMessages(ACCOUNT, room)) {
                bodies.add(message.getBody());
            }
            return bodies.contains("seen words");
        });
        third.disconnect();
        assertFalse(bodies.contains("ignored words"));
        assertTrue(service.getChatMessages(ACCOUNT, "s10b@chat.example").isEmpty());
        // The block is stored in the block preferences file under "jid_" followed by the blocked
        // jid.
        assertTrue(app.getSharedPreferences("com.MeloDyTalk.block", 0).contains("jid_s10b@chat.example"));
    }
}
