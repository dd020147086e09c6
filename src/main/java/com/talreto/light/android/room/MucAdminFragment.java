/*
 * Lists the members of one multi-user chat room in an admin screen. onCreateView finds the room
 * through MelodyService using Owner.accountJid and Owner.roomJid and binds an AffiliateAdapter to
 * the list. onResume registers a broadcast receiver and refreshes the list, and onPause
 * unregisters that receiver. refreshMembers fetches the members on a new thread and posts either
 * the result to the adapter or an error toast to the UI thread.
 */
package com.talreto.light.android.room;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

public class MucAdminFragment extends android.support.v4.app.Fragment {

    /**
     * Set in onCreateView; null when the room is not found, which refreshMembers checks.
     */
    private MultiUserChat chat;
    private ListView memberList;
    private BroadcastReceiver updateReceiver;

    private void refreshMembers() {
        // Read on the calling thread so both posted runnables use this same reference.
        final Activity activity = getActivity();
        new Thread() {

            @Override
            public void run() {
                // A missing room skips the refresh rather than failing.
                if (chat != null) {
                    try {
                        // getMembers waits for the server's answer here, off the UI thread; only
                        // the list update is posted to it.
                        final Collection<Affiliate> members = chat.getMembers();
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ((AffiliateAdapter) memberList.getAdapter()).setAffiliates(members);
                            }
                        });
                    } catch (final XMPPException e) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The error message is prefixed with "Members: " and shown
                                // briefly.
                                Toast.makeText(activity, "Members: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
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
        // Unregisters the receiver that onResume() creates, so it relies on onResume() having run first.
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is made on each resume and paired with the unregister in onPause.
        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {
                // Only broadcasts carrying the updatex extra set to true trigger a refresh; a
                // missing extra counts as false.
                if (intent.getBooleanExtra("updatex", false)) {
                    refreshMembers();
                }
            }
        };
        getActivity().registerReceiver(updateReceiver, new IntentFilter(
                "com.talreto.light.android.UPDATE"));
        // Refreshing on every resume reloads the members each time the fragment comes back.
        refreshMembers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MelodyService.getInstance();
        // The room is looked up by room JID within the account's rooms.
        chat = MelodyService.getInstance().getMucRooms(Owner.accountJid).get(Owner.roomJid);
        // Inflated without a parent, so the view is not attached here.
        View rootView = inflater.inflate(R.layout.listmuc_admin, null);
        memberList = (ListView) rootView.findViewById(R.id.muc);
        memberList.setDividerHeight(3);
        // refreshMembers casts this adapter back to AffiliateAdapter, so the list must keep
        // this adapter type.
        AffiliateAdapter adapter = new AffiliateAdapter(getActivity(), chat);
        memberList.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
