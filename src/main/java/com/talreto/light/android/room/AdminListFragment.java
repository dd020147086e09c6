/*
 * Shows the room's admin affiliations and reloads them off the main thread. onCreateView looks up
 * the room from Owner's static account and room jids and installs an AffiliateAdapter. onResume
 * registers a receiver for UPDATE broadcasts and loads once, and onPause unregisters it. Each load
 * fetches the affiliates on a worker thread and posts either the list or an error toast back to
 * the UI thread.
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

public class AdminListFragment extends android.support.v4.app.Fragment {

	private ListView listView;
	private BroadcastReceiver updateReceiver;
	private MultiUserChat room;

	private void loadAdmins() {
		// The activity is read once on the calling thread, so the worker and both UI posts use
		// that same instance.
		final Activity activity = getActivity();
		new Thread() {
			public void run() {
				// A room missing from the service map leaves room null, and the load then does
				// nothing.
				if (room != null) {
					try {
						final Collection<Affiliate> affiliates = AdminAffiliations.get(room, "admin");
						// The adapter is changed on the UI thread, because list adapters must only
						// be touched there.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								AffiliateAdapter adapter = (AffiliateAdapter) listView.getAdapter();
								adapter.setAffiliates(affiliates);
							}
						});
					} catch (final XMPPException e) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(activity, "Admins: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		}.start();
	}

	// Stops listening for room updates
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(updateReceiver);
	}

	// Listens for room updates and reloads the admin list
	@Override
	public void onResume() {
		super.onResume();
		updateReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Only broadcasts with updatex set reload; the UPDATE sent by ConnectivityReceiver
				// lacks that extra and is ignored.
				if (intent.getBooleanExtra("updatex", false)) {
					loadAdmins();
				}
			}
		};
		// Registered here and unregistered in onPause, so at most one receiver is live while the
		// fragment is resumed.
		this.getActivity().registerReceiver(updateReceiver, new IntentFilter("com.talreto.light.android.UPDATE"));
		loadAdmins();
	}

	// Builds the list view of the room's admins
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		MelodyService service = MelodyService.getInstance();
		// Owner.onCreate must have set these static jids before this fragment's view is built.
		room = service.getMucRooms(Owner.accountJid).get(Owner.roomJid);
		View view = inflater.inflate(R.layout.listmuc_admin, null);
		listView = (ListView) view.findViewById(R.id.muc);
		listView.setDividerHeight(3);
		listView.setAdapter(new AffiliateAdapter(getActivity(), room));
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	
}
