/*
 * Runs the friends tab of MainActivity against the server and checks each roster change both on
 * screen and in the roster the server stores. Before starting, ejabberdctl removes s8c from s8a's
 * roster and makes s8a and s8b mutual friends, and s8b logs in from a plain client so the app sees
 * it online. The row helper forces a layout pass and searches the rows by name; rowMenu
 * long-presses a row and fires the popup's listener with an item; rename fills in and confirms the
 * edit dialog. The steps run in order: rename, remove, add, and rename a pending friend, each
 * waiting on both sides.
 */
package com.talreto.light.roster;

import static com.talreto.light.testutil.XmppTestSupport.DOMAIN;
import static com.talreto.light.testutil.XmppTestSupport.ejabberdctl;
import static com.talreto.light.testutil.XmppTestSupport.peer;
import static com.talreto.light.testutil.XmppTestSupport.startService;
import static com.talreto.light.testutil.XmppTestSupport.stopService;
import static com.talreto.light.testutil.XmppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.kmal.MainActivity;
import com.talreto.light.android.kmal.MelodyService;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The friends tab of s8a, with s8b a friend that is online, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class RosterFragmentTest {

    /** The row of the friends list whose name is the text, after a layout pass; null if none. */
    private static View row(RecyclerView list, String name) {
        // The list is measured at exactly 480×2000, so the rows are laid out as children; a row
        // that fell outside that height would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows match on the exact text of their name label, so after a rename the row is found
            // only under its new name.
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static void rowMenu(View row, int itemId) {
        row.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item listener is called directly with the menu's item, instead of clicking inside
        // the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    private static void rename(RecyclerView list, String name, String newName) {
        rowMenu(row(list, name), R.id.action_edit);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.username)).setText(newName);
        edit.findViewById(R.id.positive_button).performClick();
    }

    private static String roster() throws Exception {
        // get_roster prints each name between tabs, which is why the waits look for "\tBee\t" and
        // "\tSea\t".
        return ejabberdctl("get_roster", "s8a", DOMAIN);
    }

    @Test
    public void theFriendsTabListsTheRosterWithPresenceRenamesRemovesAddsAndRenamesAPendingFriend() throws Exception {
        // Deleting s8c first means the later add starts from an empty entry on every run.
        ejabberdctl("delete_rosteritem", "s8a", DOMAIN, "s8c", DOMAIN);
        // The entry is named s8b with a "both" subscription, so s8a and s8b are friends in each
        // direction.
        ejabberdctl("add_rosteritem", "s8a", DOMAIN, "s8b", DOMAIN, "s8b", "", "both");
        ejabberdctl("add_rosteritem", "s8b", DOMAIN, "s8a", DOMAIN, "s8a", "", "both");
        XMPPConnection friend = peer("s8b");
        MelodyService service = startService("s8a");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = null;
            // If more than one RosterFragment is attached, the last one found wins; if none is,
            // list stays null.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof RosterFragment) {
                    list = f.getView().findViewById(R.id.recyclerView);
                }
            }
            // The list is copied into a final variable so that the waitFor lambdas can capture it.
            final RecyclerView friends = list;
            waitFor(() -> row(friends, "s8b") != null);
            ImageView presence = row(friends, "s8b").findViewById(R.id.status_icon);
            // The icon's drawable must come from the platform's presence_online resource.
            assertEquals(android.R.drawable.presence_online, shadowOf(presence.getDrawable()).getCreatedFromResId());

            rename(friends, "s8b", "Bee");
            waitFor(() -> roster().contains("\tBee\t") && row(friends, "Bee") != null);

            rowMenu(row(friends, "Bee"), R.id.action_remove);
            // After the removal, no roster line holds "s8b@" and no row is named Bee.
            waitFor(() -> !roster().contains("s8b@") && row(friends, "Bee") == null);

            shadowOf(activity).clickMenuItem(R.id.add);
            Dialog add = ShadowDialog.getLatestDialog();
            ((EditText) add.findViewById(R.id.userjid)).setText("s8c");
            add.findViewById(R.id.positive_button).performClick();
            // No name was given for s8c, so its row shows the full JID.
            waitFor(() -> roster().contains("s8c@chat.example") && row(friends, "s8c@chat.example") != null);

            // s8c doesn't answer, so its entry is still pending ("ask") when it is renamed.
            rename(friends, "s8c@chat.example", "Sea");
            waitFor(() -> roster().contains("\tSea\t") && row(friends, "Sea") != null);
        } finally {
            friend.disconnect();
            stopService(service);
        }
    }
}
