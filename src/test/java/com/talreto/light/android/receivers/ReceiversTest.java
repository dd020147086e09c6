/*
 * Robolectric tests of the two receivers against a running MelodyService. A faked network loss
 * makes ConnectivityReceiver disconnect the service, which then broadcasts CONNECTION_CLOSED and
 * posts a notification; the network's return logs the account in again, twice over. An explicit
 * broadcast to IncomingCallReceiver, carrying an account and a call id, makes the service
 * broadcast INCOMING_CALL and notify. Network changes are faked by setting the shadow
 * ConnectivityManager's active network and then sending CONNECTIVITY_ACTION.
 */
package com.talreto.light.android.receivers;

import static com.talreto.light.testutil.XmppTestSupport.notified;
import static com.talreto.light.testutil.XmppTestSupport.startService;
import static com.talreto.light.testutil.XmppTestSupport.stopService;
import static com.talreto.light.testutil.XmppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.sip.SipManager;
import android.os.Looper;

import com.talreto.light.android.kmal.MelodyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Network loss and return (ConnectivityReceiver), an incoming SIP call (IncomingCallReceiver). */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private boolean broadcast(String action) {
        // Looks through every broadcast recorded since the test began, so a match from the first
        // round still counts in the second.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private void network(NetworkInfo.State state) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // A Wi-Fi network info with no detailed state, marked available and set to the given
        // state, reported as the active network.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void aLostNetworkDisconnectsAndItsReturnLogsInAgain() throws Exception {
        // the system's sticky connectivity state, delivered when the service registers its receiver
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MelodyService service = startService("s6a");
        for (int round = 0; round < 2; round++) { // a second loss and return reconnects too
            network(NetworkInfo.State.DISCONNECTED);
            // The service has to drop every connection before the closed broadcast and
            // notification are checked.
            waitFor(() -> !service.isAnyConnected());
            assertTrue(broadcast("com.talreto.light.android.CONNECTION_CLOSED"));
            assertTrue(notified(service, null, "انقطع الاتصال!"));

            network(NetworkInfo.State.CONNECTED);
            // The first wait only shows the account back online; the second also waits for the
            // receiver's own thread to end, so the next round starts from a quiet receiver.
            waitFor(() -> service.isConnected("s6a@chat.example"));
            // the reconnect loop ends once it sees the account back (after its 10 s pause)
            waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getClass().getName().startsWith(ConnectivityReceiver.class.getName())));
        }
        stopService(service);
    }

    @Test
    public void anIncomingSipCallReachesTheService() throws Exception {
        MelodyService service = Robolectric.buildService(MelodyService.class).create().get();
        // Makes the package manager report SIP as supported on this device.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, true);
        // Sent explicitly to the receiver class, so it reaches the receiver without any action
        // being matched.
        app.sendBroadcast(new Intent(app, IncomingCallReceiver.class)
                .putExtra("account", "s6a").putExtra(SipManager.EXTRA_CALL_ID, "call-1"));
        // Runs the delivered broadcast and the work it posted before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcast("com.talreto.light.android.INCOMING_CALL"));
        assertTrue(notified(service, null, "مكالمة واردة"));
        stopService(service);
    }
}
