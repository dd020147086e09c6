/*
 * Robolectric tests of the rxsem login screen. The screen checks its fields and starts
 * MelodyService. Then it either finishes into MainActivity, with an enabled account row stored, or
 * shows an error and enables its button again. Robolectric only records a startService call, so
 * runStartedService takes the recorded intent and builds the service, which then talks to the real
 * server while the test polls. One test enters the way the system would, through
 * AuthenticationService's binder: its addAccount answer carries the intent that opens the screen,
 * and the same result later carries the new account's name.
 */
package com.talreto.light.android.kmal;

import static com.talreto.light.testutil.XmppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.testutil.XmppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The login screen (also the add-account step of the account authenticator) registers or logs in and reports through SplashActivity's status API. */
@RunWith(RobolectricTestRunner.class)
public class rxsemTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null when a test ends before runStartedService builds the service, hence the check in
     * stop().
     */
    private MelodyService service;

    @After
    public void stop() throws Exception {
        if (service != null)
            XmppTestSupport.stopService(service);
    }

    /** Fills the login screen in and taps its button. */
    private void login(rxsem screen, String jid, String password, boolean register) {
        ((EditText) screen.findViewById(R.id.rxsemJid)).setText(jid);
        ((EditText) screen.findViewById(R.id.rxsemPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.rxsemServer)).setText("127.0.0.1");
        ((CheckBox) screen.findViewById(R.id.rxsemRegister)).setChecked(register);
        // The server field points at the local host and the checkbox chooses registering over
        // logging in. The click then checks the fields and, when all are filled, starts the
        // service.
        screen.findViewById(R.id.rxsemLogin).performClick();
    }

    /** The system's part: creates the service the screen started. */
    private void runStartedService() throws Exception {
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the first recorded start; each
        // getNextStartedService call takes one intent off Robolectric's list.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // startCommand(0, 1) delivers the intent with no flags and start id 1, as for a first
        // start.
        service = Robolectric.buildService(MelodyService.class, started[0]).create().startCommand(0, 1).get();
    }

    private int accountRows(String jid) {
        // Counts rows for that jid that are enabled; 0 means the login stored nothing. The cursor
        // is closed by the try block.
        try (Cursor c = app.getContentResolver().query(MelodyProvider.accountUri, null, "jid = ? AND enabled = '1'", new String[]{jid}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void aNewUserAddedFromTheAccountSettingsRegistersAndLandsOnTheMainScreen() throws Exception {
        // The current time in the name gives a jid no earlier run has registered, so registering
        // starts from an empty account each time.
        String jid = "s7n" + System.currentTimeMillis() + "@chat.example";
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // Binds the authenticator through its action intent, as the account settings would, and
        // calls it through the IAccountAuthenticator stub interface.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
                .setupService(AuthenticationService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        Bundle[] result = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle b) { result[0] = b; }
            public void onRequestContinued() { }
            // The response only records results; an error reply fails the test at once with the
            // authenticator's message.
            public void onError(int code, String message) { throw new AssertionError(message); }
        };
        authenticator.addAccount(response, app.getPackageName(), null, null, new Bundle());
        // addAccount is expected to have answered by now with a bundle whose KEY_INTENT opens the
        // screen; result[0] is read again after login for the account name.
        rxsem screen = Robolectric.buildActivity(rxsem.class, (Intent) result[0].getParcelable(AccountManager.KEY_INTENT)).setup().get();

        login(screen, jid, "secret", true);
        runStartedService();
        waitFor(() -> screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(service.isConnected(jid));
        assertEquals(1, accountRows(jid));
        assertEquals(jid, result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(jid, AccountManager.get(app).getAccountsByType(app.getPackageName())[0].name);
    }

    @Test
    public void anEmptyFieldIsRefusedAndAWrongPasswordShowsItsMessage() throws Exception {
        rxsem screen = Robolectric.buildActivity(rxsem.class).setup().get();
        login(screen, "s7a@chat.example", "", false);
        EditText password = (EditText) screen.findViewById(R.id.rxsemPassword);
        // An empty password puts this error on the field and stops there, so no service start is
        // recorded.
        assertEquals(screen.getString(R.string.rxsem_empty), String.valueOf(password.getError()));
        assertNull(shadowOf(app).getNextStartedService());

        login(screen, "s7a@chat.example", "wrong", false);
        runStartedService();
        TextView status = (TextView) screen.findViewById(R.id.rxsemStatus);
        String expected = screen.getString(R.string.Thepasswordisincorrect);
        // A real-time limit of 15 s, because the message depends on the server's answer as well as
        // on posted delays.
        long end = System.currentTimeMillis() + 15000;
        while (!expected.contentEquals(status.getText())) {  // shown from 400 to 1400 ms after the error
            assertTrue("no wrong-password message", System.currentTimeMillis() < end);
            // Each pass advances 50 ms of looper time for the posted display delays and sleeps 20
            // ms of real time so the connection threads can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(screen.findViewById(R.id.rxsemLogin).isEnabled());
        // A failed login leaves the button usable again and stores no enabled account row.
        assertEquals(0, accountRows("s7a@chat.example"));
    }
}
