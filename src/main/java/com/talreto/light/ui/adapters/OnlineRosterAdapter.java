package com.talreto.light.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.chat.PresenceIcons;
import com.talreto.light.chat.RosterItem;
import com.talreto.light.chat.ThemeColors;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class OnlineRosterAdapter extends ArrayAdapter<RosterItem> {
	private MelodyService service;

	public OnlineRosterAdapter(Context context) {
		super(context, R.id.item);

		service = MelodyService.getInstance();

		refresh();
	}

	public void refresh() {
		this.clear();

		for (XMPPConnection conn : service.getConnections()) {
			if (conn.getUser() != null) {
				String user = StringUtils.parseBareAddress(conn.getUser());
				Roster roster = service.getRoster(user);
				if (roster != null) {
					for (RosterEntry newEntry: roster.getEntries()) {
						if(roster.getPresence(newEntry.getUser())
								.isAvailable()){
							RosterItem item = new RosterItem(user, RosterItem.ItemKind.entry, newEntry);
							add(item);
						}
					}
				}
			}
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PresenceIcons icons = service.getPresenceIcons();
		RosterItem oldEntry = getItem(position);

		RosterEntry entry = oldEntry.getEntry();
		String user = entry.getName();
		if (user == null || user.length() < 1)
			user = entry.getUser();

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) service
					.getSystemService(MelodyService.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.selector, null);
		}

		TextView item = (TextView) convertView.findViewById(R.id.item);
		item.setText(user);
        item.setTextColor(ThemeColors.dividerColor);

		Presence p = service.getRoster(oldEntry.getJid())
				.getPresence(entry.getUser());
		ImageView statusIcon = (ImageView) convertView.findViewById(R.id.status);

		Bitmap statusBitmap = icons.getPresenceIcon(p);
		statusIcon.setImageBitmap(statusBitmap);

		return convertView;
	}
}
