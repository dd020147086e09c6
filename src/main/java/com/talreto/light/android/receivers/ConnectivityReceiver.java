/*
 * Reacts to connectivity broadcasts by walking every enabled account row in the account provider
 * and either starting a reconnect loop or closing connections. When a network is connected and an
 * account already has a connection object, one background thread calls connectAllAccounts every 10
 * seconds until the service reports any account connected. The reconnecting flag, shared between
 * onReceive and that thread, stops a second loop from starting. With no connected network, each
 * account's listener is told the connection failed, the user is notified and all connections are
 * dropped.
 */
package com.talreto.light.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.chat.ConnectionNotifier;
import com.talreto.light.chat.listeners.AccountConnectionListener;

public class ConnectivityReceiver extends BroadcastReceiver {
    // The first broadcast after registration is ignored
    private boolean firstRun = true;
    /**
     * Set before the worker starts and cleared only by that worker once some account is connected,
     * so broadcasts in between start no new loop.
     */
    private boolean reconnecting;

    public ConnectivityReceiver() {

        this.reconnecting = false;
    }

    public void onReceive(Context context, Intent intent) {
        if (this.firstRun) {
            Log.e("netnetnet111", "");
            this.firstRun = false;
            return;
        }
        Log.e("netnetnet22", "");
        final MelodyService service = MelodyService.getInstance();
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        Log.e("netnetnet333",""+network);
        // Only rows whose enabled column is '1' are visited; a null or empty cursor skips the loop
        // entirely.
        Cursor accountCursor = service.getContentResolver().query(MelodyProvider.accountUri, null, "enabled = '1'", null, null);
        if (accountCursor != null && accountCursor.getCount() > 0) {

            accountCursor.moveToFirst();
            do {

                final String account = accountCursor.getString(accountCursor.getColumnIndex("jid")).trim();
                if (network != null && network.isConnected()) {
                    // Accounts with no existing connection object are not reconnected here.
                    if (service.getConnection(account) != null) {

                        if (!this.reconnecting) {
                            this.reconnecting = true;
                            new Thread() {
                                public void run() {
                                    // The only exit is isAnyConnected returning true, so one
                                    // account coming up ends retries for all.
                                    while (true) {
                                        if (service.isAnyConnected()) {
                                            reconnecting = false;
                                            return;
                                        }
                                        service.connectAllAccounts();
                                        Log.e("ConListener", "Trying to connect11111111111111");
                                        try {
                                            Thread.sleep(10000);
                                        } catch (Exception e) {
                                        }
                                    }

                                }
                            }.start();
                            // Sent once right after the worker starts, not after it succeeds, and
                            // it carries no updatex extra.
                            context.sendBroadcast(new Intent("com.talreto.light.android.UPDATE"));
                        }
                    }
                } else {
                    // Runs once per enabled account, so with three enabled accounts the broadcast,
                    // notification and disconnectAll each happen three times.
                    Intent in = new Intent("com.talreto.light.android.CONNECTION_CLOSED");
                    in.putExtra("msg", "تم قطع الاتصال");
                    context.sendBroadcast(in);
                    AccountConnectionListener listener = service.getConnectionListener(account);
                    if (listener != null) {
                        listener.connectionClosedOnError(new Exception("انقطع الاتصال!"));
                    }
                    ConnectionNotifier.notifyUser(context, "انقطع الاتصال!");
                    service.disconnectAll();
                }
            } while (accountCursor.moveToNext());
        }
        // Closed whether or not any rows were read.
        if (accountCursor != null)
            accountCursor.close();
    }
}
