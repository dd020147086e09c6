package com.talreto.light.android.room;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.talreto.light.R;
import com.talreto.light.android.kmal.MelodyService;

import java.util.Collection;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class OutcastsFragment extends Fragment {

    private MultiUserChat room;
    private ListView listView;
    private BroadcastReceiver updateReceiver;

    /**
     * The room query runs on the worker thread; the adapter update and the failure toast are posted
     * to the UI thread, so the adapter is only touched there. A null room does nothing. A failed
     * query shows a toast and leaves the list unchanged.
     */
    private void loadOutcasts() {
        final Activity activity = getActivity();
        new Thread() {
            public void run() {
                if (room != null) {
                    try {
                        final Collection<Affiliate> outcasts = room.getOutcasts();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Holds because onCreateView() always installs an AffiliateAdapter before any
                                // load can run.
                                AffiliateAdapter adapter = (AffiliateAdapter) listView.getAdapter();
                                adapter.setAffiliates(outcasts);
                            }
                        });
                    } catch (final XMPPException err) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, "Outcasts: " + err.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the receiver that onResume() registers. The two calls must stay paired.
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.updateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // The action alone does not trigger a reload. The "updatex" extra must be true.
                if (intent.getBooleanExtra("updatex", false)) {
                    loadOutcasts();
                }
            }
        };
        getActivity().registerReceiver(this.updateReceiver, new IntentFilter("com.talreto.light.android.UPDATE"));
        // Loads once immediately, so the list fills without waiting for a broadcast.
        loadOutcasts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MelodyService.getInstance();
        // The room comes from Owner's accountJid and roomJid. If it is not in the service map
        // it stays null, and loading then does nothing.
        this.room = MelodyService.getInstance().getMucRooms(Owner.accountJid).get(Owner.roomJid);
        View v = inflater.inflate(R.layout.listmuc_none, null);
        this.listView = (ListView) v.findViewById(R.id.muc);
        this.listView.setDividerHeight(3);
        this.listView.setAdapter(new AffiliateAdapter(getActivity(), this.room));
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
