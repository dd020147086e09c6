package com.talreto.light.chatlist;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.talk.MeloDyTalkApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The chats list: one row per recent chat of the live list (name, last message, unread count).
 * applyFilter shows the chats whose name or jid contains the query; notifyDataSetChanged, which
 * the fragment calls when the chats change, shows the whole live list again (as the friends tab
 * does on its refilter with "").
 */
public class ContactListAdapter extends BaseAdapter {

	/** A view laid over the list; MainActivity hides it on Back while overlayVisible is set. */
	public static View overlay;

	private final List<Contact> contacts;
	private final Activity activity;
	private final boolean showMessage;
	private final boolean showCount;
	private List<Contact> shown = new ArrayList<Contact>();

	public ContactListAdapter(List<Contact> contacts, Activity activity, boolean showMessage, boolean showCount) {
		this.contacts = contacts;
		this.activity = activity;
		this.showMessage = showMessage;
		this.showCount = showCount;
		notifyDataSetChanged();
	}

	public void applyFilter(String query) {
		String q = query == null ? "" : query.toLowerCase();
		List<Contact> found = new ArrayList<Contact>();
		for (Contact c : new ArrayList<Contact>(contacts)) {
			if ((c.jid != null && c.jid.toLowerCase().contains(q)) || (c.name != null && c.name.toLowerCase().contains(q)))
				found.add(c);
		}
		shown = found;
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		shown = new ArrayList<Contact>(contacts);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public Contact getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(R.layout.main_chat_row, parent, false);
		Contact contact = shown.get(position);
		ImageView avatar = convertView.findViewById(R.id.contactlist_pic);
		TextView name = convertView.findViewById(R.id.name);
		TextView message = convertView.findViewById(R.id.status);
		TextView count = convertView.findViewById(R.id.cot);

		avatar.setImageResource(contact.kind == Contact.ContactType.user ? R.drawable.avatar_contact : R.drawable.avatar_group);
		name.setText(MeloDyTalkApp.getDisplayName(contact, contact.jid));
		message.setText(showMessage ? contact.statusMessage : "");
		count.setText(String.valueOf(contact.unreadCount));
		count.setVisibility(showCount && contact.unreadCount > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
