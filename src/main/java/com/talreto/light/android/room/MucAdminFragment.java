package com.talreto.light.android.room;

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

public class MucAdminFragment extends android.support.v4.app.f {

    private MultiUserChat chat;
    private ListView memberList;
    private BroadcastReceiver updateReceiver;

    private void refreshMembers() {
        new Thread() {

            @Override
            public void run() {
                e().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // chat is read when the posted Runnable runs, so a missing room skips the
                        // refresh rather than failing.
                        if (chat != null) {
                            try {
                                // The outer thread only posts this Runnable, so getMembers runs on
                                // the UI thread.
                                Collection<Affiliate> members = chat.getMembers();
                                ((MucAffiliateAdapter) memberList.getAdapter()).setAffiliates(members);
                            } catch (XMPPException e) {
                                // On failure the current list stays as it is; only a short toast
                                // reports the error.
                                Toast.makeText(e(), "Members: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void N() {
        super.N();
        // Unregisters the receiver that O() creates, so it relies on O() having run first.
        e().unregisterReceiver(updateReceiver);
    }

    @Override
    public void O() {
        super.O();
        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {
                // A missing extra counts as false, so only broadcasts carrying updatex=true
                // refresh the list.
                if (intent.getBooleanExtra("updatex", false)) {
                    refreshMembers();
                }
            }
        };
        e().registerReceiver(updateReceiver, new IntentFilter(
                "com.talreto.light.android.UPDATE"));
        // Refreshes once right away instead of waiting for the first broadcast.
        refreshMembers();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MelodyService.getInstance();
        chat = (MultiUserChat) MelodyService.getInstance().getMucRooms(Owner.account).get(Owner.room);
        View rootView = inflater.inflate(R.layout.listmuc_admin, null);
        memberList = (ListView) rootView.findViewById(R.id.muc);
        memberList.setDividerHeight(3);
        // refreshMembers casts this adapter back to MucAffiliateAdapter, so the list must keep
        // this adapter type.
        MucAffiliateAdapter adapter = new MucAffiliateAdapter(e(), chat);
        memberList.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }
}
