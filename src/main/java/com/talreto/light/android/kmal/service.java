/*
 * Shows the points balance and opens the two shops. The static field shown points to the live
 * screen, so MessagePacketListener can call updateCreditsDisplay from its own thread and the text
 * is redrawn on the UI thread. onCreate sets shown and onDestroy clears it only if it still points
 * to that instance.
 */
package com.talreto.light.android.kmal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.room.nawrsimage.showimageactivete;
import com.talreto.light.xmpp.listeners.MessagePacketListener;

/**
 * The points screen: shows the balance the server account last sent ("your funds N", kept in
 * MessagePacketListener.fundsInfo) and opens the shops where points are spent.
 */
public class service extends AppCompatActivity {

    // the screen on display, if any; MessagePacketListener updates it from its own thread
    private static service shown;
    private TextView fundsView;

    public static void updateCreditsDisplay() {
        // A local copy keeps the null check and the call on the same instance even if onDestroy
        // clears the field in between.
        final service screen = shown;
        if (screen == null) return;
        screen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screen.showFunds();
            }
        });
    }

    private void showFunds() {
        // The balance string is formatted with whatever fundsInfo currently holds.
        fundsView.setText(getString(R.string.screens_points_balance, MessagePacketListener.fundsInfo));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_points);
        setTitle(R.string.screens_points_title);
        fundsView = (TextView) findViewById(R.id.screens_points_funds);
        findViewById(R.id.screens_points_colour).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(service.this, GoogleAdscolor.class));
            }
        });
        findViewById(R.id.screens_points_emblem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(service.this, showimageactivete.class));
            }
        });
        // Registered before the first redraw, so a balance arriving from now on updates this
        // screen.
        shown = this;
        showFunds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check keeps an older screen's destroy from unregistering a newer one.
        if (shown == this) shown = null;
    }
}
