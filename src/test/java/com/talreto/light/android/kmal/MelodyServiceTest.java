/*
 * Two tests start MelodyService against an account row. The first uses startService and expects
 * currentJid set, the resource "test", an UPDATE broadcast and a notification showing the online
 * string. The second writes a wrong password into the row before a plain start and expects an
 * ERROR broadcast with an error extra and no connection.
 */
package com.talreto.light.android.kmal;

import static com.talreto.light.testutil.XmppTestSupport.startService;
import static com.talreto.light.testutil.XmppTestSupport.stopService;
import static com.talreto.light.testutil.XmppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;

import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.testutil.XmppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service logs the enabled account rows in with the row's server and port. */
@RunWith(RobolectricTestRunner.class)
public class MelodyServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anEnabledAccountRowIsLoggedInAndTheStateShown() throws Exception {
        MelodyService service = startService("s6a");
        try {
            assertEquals("s6a@chat.example", MelodyService.currentJid);
            // The full jid ends with the resource "/test".
            assertEquals("s6a@chat.example/test", service.getConnection("s6a@chat.example").getUser());
            // The broadcast is polled for because it may arrive after the login returns.
            waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(i -> "com.talreto.light.android.UPDATE".equals(i.getAction())));
            assertTrue(XmppTestSupport.notified(service, null, service.getString(com.talreto.light.R.string.online)));
        } finally {
            // The service is stopped even when an assertion fails.
            stopService(service);
        }
    }

    @Test
    public void aRefusedLoginIsBroadcastAsAnError() throws Exception {
        // The row is inserted first and then its password is overwritten by jid, so the service
        // reads the wrong password.
        XmppTestSupport.insertAccount(app, "s6a");
        ContentValues wrong = new ContentValues();
        wrong.put("password", "wrong");
        app.getContentResolver().update(MelodyProvider.accountUri, wrong, "jid = ?", new String[]{"s6a@chat.example"});
        // The service is created and started with flags 0 and start id 1.
        MelodyService service = Robolectric.buildService(MelodyService.class).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.talreto.light.android.ERROR".equals(i.getAction()) && i.getStringExtra("error") != null));
        // The refused login must leave the jid without a connection.
        assertFalse(service.isConnected("s6a@chat.example"));
        stopService(service);
    }
}
