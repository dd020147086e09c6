package com.talreto.light.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talreto.light.R;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.chat.RosterItem;
import com.talreto.light.chatlist.Contact;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;

public class RosterListAdapter extends ArrayAdapter<RosterItem> {
	private MelodyService service;
	private Context context;

	public RosterListAdapter(Context context) {
		super(context, 0);
		this.context = context;

		service = MelodyService.getInstance();

		refresh();
	}

	public void refresh() {
		this.clear();

		for (Contact c :  AppRegistry.contactStore.contacts) {
			if (c.unreadCount > 0) {
				RosterItem item = new RosterItem(RosterItem.ItemKind.group, null);
				
				String jid = c.jid;
				
			// Rooms show their name, room occupants their nickname, others the plain JID
			item.setFallbackName((jid.contains("conference")&&StringUtils.parseResource(jid) == "")?StringUtils.parseName(jid) +"  "+ "غرفة" +"  ":(jid.contains("conference")&&StringUtils.parseResource(jid) != "")?StringUtils.parseResource(jid+"/"+StringUtils.parseName(jid)):jid);
			
			item.setAvatarPath(jid);
			item.setRank(c.unreadCount);
			add(item);

			}
	}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final RosterItem item = getItem(position);


		if (item.isGroup()) {
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(MelodyService.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.cuot, null);
			}
		}else{
			return convertView;
		}

		TextView name = (TextView) convertView.findViewById(R.id.name);
		TextView count = (TextView) convertView.findViewById(R.id.cot);
		ImageView dell = (ImageView) convertView.findViewById(R.id.jid_dell);

			RosterEntry entry;
			String jid = item.getAvatarPath();

			Roster roster = service.getRoster(service.currentJid);

			if (roster != null) {
				entry = roster.getEntry(jid);
			} else {
				entry = null;
			}

			if (entry != null && entry.getName() != null) {
				name.setText(entry.getName());
				
			} else {
				name.setText(item.getDisplayName());

			}
			count.setText("" + item.getRank());
			
			dell.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    

                    service.removeContact(service.currentJid , item.getAvatarPath(), (Activity)context);
                    
                    refresh();
                    
                    Bundle b = new Bundle();
                    b.putString("jid", "uu");
                    AppRegistry.listenerRegistry.dispatch(
                            2,
                            "CONTACT_UPDATED",
                            b, null);

                    

                }
            });
			
			dell.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					Toast.makeText(context,
							 "حذف ", Toast.LENGTH_SHORT).show();
					return true;
				}
			});

		return convertView;

	}

}
