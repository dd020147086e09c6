/*
 * Tests for the points screen, which is the activity class named service, for the colour shop
 * GoogleAdscolor, and for colour expiry in MeloDyTalkApp. The server account sends points as "your
 * funds N" messages. The funds helper waits until MessagePacketListener.fundsInfo equals N, so
 * later clicks see that balance. A purchase is checked through the outgoing Message packets and
 * the msgcolornew preference, which holds the colour, a slash and an expiry date in MM:dd:yyyy
 * form.
 */
package com.talreto.light.android.kmal;

import static com.talreto.light.testutil.XmppTestSupport.serverSays;
import static com.talreto.light.testutil.XmppTestSupport.startService;
import static com.talreto.light.testutil.XmppTestSupport.stopService;
import static com.talreto.light.testutil.XmppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.room.nawrsimage.showimageactivete;
import com.talreto.light.android.talk.MeloDyTalkApp;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** The points screen and the colour shop, with the points the server account sends. */
@RunWith(RobolectricTestRunner.class)
public class ShopsTest {

    private static final String ME = "s12a@chat.example";
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private MelodyService melody;

    @After
    public void tearDown() throws Exception {
        // Only tests that started the service stop it; the expiry test never starts one.
        if (melody != null) stopService(melody);
    }

    private void funds(String n) throws Exception {
        serverSays(ME, "your funds " + n);
        // The wait polls a static field, so the value the listener stored is what the shop will
        // read.
        waitFor(() -> MessagePacketListener.fundsInfo.equals(n));
    }

    @Test
    public void thePointsScreenShowsTheFundsTheServerSentAndOpensTheShops() throws Exception {
        melody = startService("s12a");
        // Here service is the points activity class, not MelodyService.
        service screen = Robolectric.buildActivity(service.class).setup().get();
        TextView shown = (TextView) screen.findViewById(R.id.screens_points_funds);
        serverSays(ME, "your funds 1234");
        // The funds text must contain the amount the server sent.
        waitFor(() -> shown.getText().toString().contains("1234"));

        // The colour button opens GoogleAdscolor, and the emblem button opens showimageactivete.
        screen.findViewById(R.id.screens_points_colour).performClick();
        assertEquals(GoogleAdscolor.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.screens_points_emblem).performClick();
        assertEquals(showimageactivete.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aColourIsBoughtOnlyWithEnoughPointsAndStoredWithItsExpiry() throws Exception {
        melody = startService("s12a");
        // The list allows additions while waitFor streams over it.
        List<Packet> sent = new CopyOnWriteArrayList<>();
        // Every outgoing Message is recorded so the purchase request can be found.
        melody.getConnection(ME).addPacketSendingListener(sent::add, p -> p instanceof Message);
        GoogleAdscolor shop = Robolectric.buildActivity(GoogleAdscolor.class).setup().get();

        // With 100 points the rainbow colour is refused with the Lowcredit dialog, and no colour
        // is stored.
        funds("100");
        shop.findViewById(R.id.color_id_rainbow).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shop.getString(R.string.Lowcredit), shadowOf(dialog).getTitle().toString());
        assertNull(prefs.getString("msgcolornew", null));

        // With 250000 points the purchase goes ahead and sends "changecolorrainbow" to the server
        // domain chat.example.
        funds("250000");
        shop.findViewById(R.id.color_id_rainbow).performClick();
        waitFor(() -> sent.stream().anyMatch(p -> "changecolorrainbow".equals(((Message) p).getBody())
                && "chat.example".equals(p.getTo())));
        Calendar month = Calendar.getInstance();
        // The expected expiry is one month ahead. A lenient Calendar turns month 11 plus 1 into
        // month 0 of the next year, and day 31 in a 30-day month rolls over into the following
        // month.
        month.set(Calendar.MONTH, month.get(Calendar.MONTH) + 1);
        // The US locale keeps the digits in the expected form, and the stored value is the colour
        // name followed by that date.
        assertEquals("rainbow/" + new SimpleDateFormat("MM:dd:yyyy", Locale.US).format(month.getTime()),
                prefs.getString("msgcolornew", null));
    }

    @Test
    public void anExpiredColourIsResetAtStartAndACurrentOneKept() {
        MeloDyTalkApp app = (MeloDyTalkApp) RuntimeEnvironment.getApplication();
        // commit writes the value before resetColorIfExpired reads it. A date still ahead is kept
        // as it is.
        prefs.edit().putString("msgcolornew", "BLUE/12:31:2099").commit();
        app.resetColorIfExpired();
        assertEquals("BLUE/12:31:2099", prefs.getString("msgcolornew", null));
        // A date already past is replaced by "@".
        prefs.edit().putString("msgcolornew", "BLUE/01:01:2020").commit();
        app.resetColorIfExpired();
        assertEquals("@", prefs.getString("msgcolornew", null));
    }
}
