/*
 * List adapter over room affiliates that lets the user change each jid's affiliation. Each row
 * shows the jid; the delete icon lowers the affiliation one step, and the status icon opens a menu
 * for picking one. Both paths build a MUCAdmin set IQ addressed to the room, send it over the
 * connection for Owner.accountJid, then broadcast UPDATE with updatex so the list fragments
 * reload. setAffiliates replaces the whole contents.
 */
package com.talreto.light.android.room;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talreto.light.R;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.mymenu.ActionMenu;
import com.talreto.light.android.mymenu.ActionMenuItem;
import com.talreto.light.android.talk.MeloDyTalkApp;

import java.util.Collection;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCAdmin;

public class AffiliateAdapter extends ArrayAdapter<Affiliate> {
	private MultiUserChat room;
	private Context context;
	/**
	 * getView inflates its own row layout, so the resource passed to super is not what the rows
	 * use.
	 */
	public AffiliateAdapter(Context context, MultiUserChat room) {
		super(context, R.id.item);
		this.context = context;
		this.room = room;
	}

	private void showAffiliateMenu(View v, final String jid) {

		final ActionMenu menu = new ActionMenu(context, 1);

		final ActionMenuItem ownerItem = new ActionMenuItem(2, MeloDyTalkApp.getStringRes(R.string.owner));
		final ActionMenuItem adminItem = new ActionMenuItem(3, MeloDyTalkApp.getStringRes(R.string.admin));
		// Member and participant share id 3 with admin, so the click handler below tells entries
		// apart by title, not by id.
		final ActionMenuItem memberItem = new ActionMenuItem(3, MeloDyTalkApp.getStringRes(R.string.member));
		final ActionMenuItem participantItem = new ActionMenuItem(3, MeloDyTalkApp.getStringRes(R.string.participant));
		

		menu.addItem(ownerItem);
		menu.addItem(adminItem);
		menu.addItem(memberItem);
		menu.addItem(participantItem);
		

		menu.setOnItemClickListener(new ActionMenu.OnItemClickListener() {
			@Override
			public void onItemClick(ActionMenu m, int pos, int id) {

				MUCAdmin.Item item = null;
				MUCAdmin iq = null;
				ActionMenuItem menuItem = menu.getItem(pos);

				// The chosen entry is matched by comparing its title with the same string
				// resources used to build the menu.
				if (menuItem.getTitle().equals(MeloDyTalkApp.getStringRes(R.string.owner))) {
					item = new MUCAdmin.Item("owner", null);
					item.setJid(jid);
					iq = new MUCAdmin();
				} else if (menuItem.getTitle().equals(MeloDyTalkApp.getStringRes(R.string.admin))) {
					item = new MUCAdmin.Item("admin", null);
					item.setJid(jid);
					iq = new MUCAdmin();
				} else if (menuItem.getTitle().equals(MeloDyTalkApp.getStringRes(R.string.member))) {
					item = new MUCAdmin.Item("member", null);
					item.setJid(jid);
					iq = new MUCAdmin();
				} else if (menuItem.getTitle().equals(MeloDyTalkApp.getStringRes(R.string.participant))) {
					// Choosing participant sends affiliation "none", which removes any standing
					// affiliation for that jid.
					item = new MUCAdmin.Item("none", null);
					item.setJid(jid);
					iq = new MUCAdmin();
				}
				// Unknown entries send nothing but still trigger a refresh
				if (iq != null) {
					iq.setType(IQ.Type.SET);
					iq.setTo(room.getRoom());
					iq.addItem(item);
					MelodyService service = MelodyService.getInstance();
					service.getConnection(Owner.accountJid).sendPacket(iq);
				}
					// Broadcast even when nothing was sent, so the lists still reload.
					Intent in = new Intent("com.talreto.light.android.UPDATE");
					in.putExtra("updatex", true);
					context.sendBroadcast(in);

			

			}
		});
		menu.show(v);
	}

	/**
	 * clear and add go through ArrayAdapter, which by default notifies the list after each change.
	 */
	public void setAffiliates(Collection<Affiliate> affiliates) {
		clear();
		for (Affiliate affiliate : affiliates) {
			add(affiliate);
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Affiliate affiliate = getItem(position);
		MelodyService.getInstance().getPresenceIcons();
		final String jid = affiliate.getJid();
		final String affiliation = affiliate.getAffiliation();
		// A recycled row is reused as is; only its text, visibility and listeners are reset below.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.room, null);
		}
		final TextView textView = (TextView) convertView.findViewById(R.id.namex);
		final RelativeLayout countLayout = (RelativeLayout) convertView.findViewById(R.id.ccc);
		textView.setText(jid);
		// The count area of the shared room row layout is hidden for affiliate rows.
		countLayout.setVisibility(View.GONE);
		textView.setTextSize(12);
		final ImageView roomDel = (ImageView) convertView.findViewById(R.id.room_dell);
		ImageView statusIcon = (ImageView) convertView.findViewById(R.id.status_iconx);
		
		roomDel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final MUCAdmin.Item item;
				final MUCAdmin iq;

	        	String type = "";
				// Demotes one step, for example an admin row becomes member and a member or
				// outcast row becomes none.
				if(affiliation.equals("owner")||affiliation.equals("admin"))type="member";
				else if(affiliation.equals("member")||affiliation.equals("outcast"))type="none";
				
					 item = new MUCAdmin.Item(type, null);
					item.setJid(jid);
					iq = new MUCAdmin();
					
					iq.setType(IQ.Type.SET);
					iq.setTo(room.getRoom());
					iq.addItem(item);
					MelodyService service = MelodyService.getInstance();
					service.getConnection(Owner.accountJid).sendPacket(iq);
					// Triggers a reload in the fragments listening for UPDATE with updatex.
					Intent in = new Intent("com.talreto.light.android.UPDATE");
					in.putExtra("updatex", true);
					context.sendBroadcast(in);
			}
		});
		roomDel.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				Toast.makeText(context, "حذف", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		

		// Listeners are set again on every bind, so a recycled row always acts on its current jid.
		statusIcon.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				showAffiliateMenu(v,jid);

			}
		});

		statusIcon.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				Toast.makeText(context, R.string.edited, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		return convertView;
	}
}
