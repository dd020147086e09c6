/*
 * Checks that the emblem shop buys an emblem only when the points the server reported cover its
 * price. A bot message from the server sets MessagePacketListener.fundsInfo. A click on the first
 * grid cell then either shows the Lowcredit alert and stores nothing, or sends a purchase message
 * to the domain and records the emblem in the default shared preferences. Outgoing messages are
 * captured by a sending listener that is registered before the screen opens.
 */
package com.talreto.light.android.room.nawrsimage;

import static com.talreto.light.testutil.XmppTestSupport.serverSays;
import static com.talreto.light.testutil.XmppTestSupport.startService;
import static com.talreto.light.testutil.XmppTestSupport.stopService;
import static com.talreto.light.testutil.XmppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.talreto.light.R;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.xmpp.listeners.MessagePacketListener;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J37: an emblem is bought only with enough points from the server account. */
@RunWith(RobolectricTestRunner.class)
public class EmblemShopTest {

    private static final String ME = "s12a@chat.example";
    private MelodyService melody;

    @After
    public void tearDown() throws Exception {
        if (melody != null) stopService(melody);
    }

    @Test
    public void anEmblemIsBoughtOnlyWithEnoughPoints() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        melody = startService("s12a");
        // This is a copy-on-write list because the connection's thread adds to it while waitFor
        // streams over it on the test thread.
        List<Packet> sent = new CopyOnWriteArrayList<>();
        melody.getConnection(ME).addPacketSendingListener(sent::add, p -> p instanceof Message);
        showimageactivete shop = Robolectric.buildActivity(showimageactivete.class).setup().visible().get();
        RecyclerView grid = (RecyclerView) shop.findViewById(R.id.recyclerView);
        // Without a measure and layout pass the RecyclerView holds no view holders, and
        // findViewHolderForAdapterPosition would return null.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);

        // The purchase message carries 20000 in its subject, so a balance of 100 falls short and a
        // balance of 50000 is enough.
        serverSays(ME, "your funds 100");
        waitFor(() -> MessagePacketListener.fundsInfo.equals("100"));
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lyt_parentz).performClick();
        assertEquals(shop.getString(R.string.Lowcredit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A failed purchase leaves the "nawrsimage" preference unset.
        assertNull(prefs.getString("nawrsimage", null));

        serverSays(ME, "your funds 50000");
        waitFor(() -> MessagePacketListener.fundsInfo.equals("50000"));
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lyt_parentz).performClick();
        // The purchase is a message with body "nawrsimage" and subject "20000", addressed to the
        // bare domain.
        waitFor(() -> sent.stream().anyMatch(p -> "nawrsimage".equals(((Message) p).getBody())
                && "20000".equals(((Message) p).getSubject()) && "chat.example".equals(p.getTo())));
        // After the purchase the chosen emblem id is stored under the "nawrsimage" key.
        assertEquals("nawrs1", prefs.getString("nawrsimage", null));
    }
}
