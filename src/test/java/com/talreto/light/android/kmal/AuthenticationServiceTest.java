/*
 * A single Robolectric test removes an account through the system account authenticator. It starts
 * the service logged in as s7a and binds AuthenticationService with the authenticator intent. It
 * then wraps the returned binder as IAccountAuthenticator and calls getAccountRemovalAllowed with
 * an inline response. It expects removal to be allowed, the account table to be empty and the
 * connection for that jid to be down.
 */
package com.talreto.light.android.kmal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.testutil.XmppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Removing the account in the system's account settings deletes its row and logs it out. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationServiceTest {

    @Test
    public void removingTheAccountDeletesItsRowAndLogsItOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MelodyService service = XmppTestSupport.startService("s7a");
        // ACCOUNT_MANAGER is granted to the application before the authenticator is bound and
        // called.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
                .setupService(AuthenticationService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // The one-element array lets the anonymous response store the bundle from inside its
        // callback. The assertion reads it straight after the call, so onResult must have run by
        // then.
        Bundle[] result = new Bundle[1];
        authenticator.getAccountRemovalAllowed(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle b) { result[0] = b; }
            public void onRequestContinued() { }
            // Any error the authenticator reports fails the test and carries its message.
            public void onError(int code, String message) { throw new AssertionError(message); }
        }, new Account("s7a@chat.example", app.getPackageName()));

        // KEY_BOOLEAN_RESULT must be true, meaning the authenticator allows the account to be
        // removed.
        assertTrue(result[0].getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        try (Cursor c = app.getContentResolver().query(MelodyProvider.accountUri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // The removal must also have logged the jid out of the running service, not only deleted
        // its row.
        assertFalse(service.isConnected("s7a@chat.example"));
        XmppTestSupport.stopService(service);
    }
}
