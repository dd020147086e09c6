/*
 * Checks the user directory search end to end against the local XMPP server. A second account
 * first saves a vCard with a nickname and disconnects; then the app's service logs in as the first
 * account and the search screen queries for the second. The result list must hold one row with
 * nickname and JID on two lines, and tapping it must start the profile screen with that JID as its
 * extra. The service is stopped in finally, so a failed assertion does not leave it connected for
 * later tests.
 */
package com.talreto.light.android.MemberAdapter.SerashUser;

import static com.talreto.light.testutil.XmppTestSupport.peer;
import static com.talreto.light.testutil.XmppTestSupport.startService;
import static com.talreto.light.testutil.XmppTestSupport.stopService;
import static com.talreto.light.testutil.XmppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.talreto.light.R;
import com.talreto.light.android.MemberAdapter.profail.PageProfailShow;
import com.talreto.light.android.kmal.MelodyService;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J40: the user search finds a registered user in the server's directory and opens the profile. */
@RunWith(RobolectricTestRunner.class)
public class SerashUsersTest {

    @Test
    public void aRegisteredUserIsFoundAndOpens() throws Exception {
        // The card is saved and the connection closed before the service starts, so the search
        // finds a stored directory entry, not a live session.
        XMPPConnection other = peer("s12b");
        VCard card = new VCard();
        card.setNickName("Beta12");
        card.save(other);
        other.disconnect();
        MelodyService melody = startService("s12a");
        try {
            SerashUsers search = Robolectric.buildActivity(SerashUsers.class).setup().get();
            ((EditText) search.findViewById(R.id.screens_search_text)).setText("s12b");
            search.findViewById(R.id.screens_search_button).performClick();
            ListView results = (ListView) search.findViewById(R.id.screens_search_list);
            // The search answers asynchronously; waitFor polls until exactly one row is present.
            waitFor(() -> results.getAdapter().getCount() == 1);
            assertEquals("Beta12\ns12b@chat.example", results.getAdapter().getItem(0));

            results.performItemClick(null, 0, 0);
            // Robolectric records the started intent instead of launching it, so it is read back
            // from the activity's shadow.
            Intent profile = shadowOf(search).getNextStartedActivity();
            assertEquals(PageProfailShow.class.getName(), profile.getComponent().getClassName());
            assertEquals("s12b@chat.example", profile.getStringExtra("jid"));
        } finally {
            stopService(melody);
        }
    }
}
