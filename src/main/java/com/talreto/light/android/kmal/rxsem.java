/*
 * Takes the account, password, server and port, optionally registers the account in-band over a
 * separate connection, then stores an enabled account row and starts MelodyService. While a login
 * is pending, loginReceiver watches the service's UPDATE and ERROR broadcasts for that account. An
 * error deletes the row and re-enables the button. A connection sets the authenticator result,
 * adds the system account when an add-account request opened the screen, and opens MainActivity.
 * SplashActivity's status calls land in this screen's status line, because its status view is
 * handed to SplashActivity in onCreate.
 */
package com.talreto.light.android.kmal;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.dbsqlitfor.MelodyProvider;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Login, registration and add-account screen. It takes the account (user@server), the password
 * and the server address and port, registers the account in-band first when asked, stores the
 * enabled account row and starts MelodyService, which logs in from that row and reports its
 * progress on this screen's status line through SplashActivity's showLoading/showStatus/showError.
 * Once the account is connected the main screen opens; a failed login deletes the row again.
 * Opened by AuthenticationService.addAccount, it adds the system account and returns it as the
 * authenticator's result.
 */
public class rxsem extends AccountAuthenticatorActivity {
    private EditText jidField, serverField, portField;
    private EditText passwordField;
    private CheckBox registerBox;
    private Button loginButton;
    /** The account being logged in; null while none is. */
    private String pendingJid;

    // MelodyService broadcasts UPDATE once an account is connected and ERROR when a login fails.
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while no login is in progress are ignored.
            if (pendingJid == null)
                return;
            // The row inserted by login is removed, so a failed account is not left stored.
            if ("com.talreto.light.android.ERROR".equals(intent.getAction())) {
                getContentResolver().delete(MelodyProvider.accountUri, "jid = ?", new String[]{pendingJid});
                pendingJid = null;
                loginButton.setEnabled(true);
            } else if (MelodyService.getInstance().isConnected(pendingJid)) {
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, pendingJid);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, getPackageName());
                setAccountAuthenticatorResult(result);
                // The system account is created only when AccountManager's add-account flow
                // launched this screen and its response is in the intent; it is stored without a
                // password.
                if (getIntent().hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE))
                    AccountManager.get(rxsem.this).addAccountExplicitly(new Account(pendingJid, getPackageName()), null, null);
                // Cleared before finish so that late broadcasts are ignored.
                pendingJid = null;
                startActivity(new Intent(rxsem.this, MainActivity.class));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rxsem);
        jidField = (EditText) findViewById(R.id.rxsemJid);
        passwordField = (EditText) findViewById(R.id.rxsemPassword);
        serverField = (EditText) findViewById(R.id.rxsemServer);
        portField = (EditText) findViewById(R.id.rxsemPort);
        registerBox = (CheckBox) findViewById(R.id.rxsemRegister);
        loginButton = (Button) findViewById(R.id.rxsemLogin);
        // From here on SplashActivity's status and error calls write to this screen's status line.
        SplashActivity.subtitleText = (TextView) findViewById(R.id.rxsemStatus);
        IntentFilter filter = new IntentFilter("com.talreto.light.android.UPDATE");
        filter.addAction("com.talreto.light.android.ERROR");
        // Registered in onCreate and removed in onDestroy, so results still arrive while the
        // screen is in the background.
        registerReceiver(loginReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    // android:onClick of R.id.rxsemLogin
    public void login(View view) {
        final String jid = jidField.getText().toString().trim();
        final String password = passwordField.getText().toString();
        final String server = serverField.getText().toString().trim();
        final String port = portField.getText().toString().trim();
        final boolean register = registerBox.isChecked();
        // Only the account and password are required; an empty server or port falls back to
        // defaults.
        if (jid.length() == 0) {
            jidField.setError(getString(R.string.rxsem_empty));
            return;
        }
        if (password.length() == 0) {
            passwordField.setError(getString(R.string.rxsem_empty));
            return;
        }
        // The button stays disabled until a failure re-enables it or the screen finishes, so two
        // attempts for the same account cannot overlap.
        loginButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (register) {
                    try {
                        String domain = StringUtils.parseServer(jid);
                        // The host falls back to the domain and the port to 5222; a non-numeric
                        // port makes parseInt throw, and that is reported like a registration
                        // error.
                        ConnectionConfiguration config = new ConnectionConfiguration(server.length() > 0 ? server : domain,
                                port.length() > 0 ? Integer.parseInt(port) : 5222, domain);
                        // TLS is turned off for this registration connection only; the login
                        // itself uses the stored row.
                        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
                        XMPPConnection connection = new XMPPConnection(config);
                        connection.connect();
                        // The finally block disconnects whether createAccount succeeds or throws.
                        try {
                            new org.jivesoftware.smack.AccountManager(connection).createAccount(StringUtils.parseName(jid), password);
                        } finally {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        // The error text falls back to the exception's toString when it has no
                        // message.
                        SplashActivity.showError(jid, e.getMessage() != null ? e.getMessage() : e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginButton.setEnabled(true);
                            }
                        });
                        // Returning here skips storing the row, so a failed registration never
                        // starts a login.
                        return;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The row is written on the UI thread, where the receiver also runs, so
                        // pendingJid is never read and written at the same time.
                        ContentValues values = new ContentValues();
                        values.put("jid", jid);
                        values.put("password", password);
                        values.put("resource", "Android");
                        values.put("server", server);
                        values.put("port", port);
                        values.put("enabled", "1");
                        getContentResolver().insert(MelodyProvider.accountUri, values);
                        // pendingJid is set after the insert and before the service starts, so its
                        // first broadcast already finds the account pending.
                        pendingJid = jid;
                        startService(new Intent(rxsem.this, MelodyService.class));
                    }
                });
            }
        }).start();
    }
}
