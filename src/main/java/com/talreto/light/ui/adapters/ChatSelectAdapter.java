package com.talreto.light.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ChatEntry;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.chat.PresenceIcons;
import com.talreto.light.chat.ThemeColors;

import java.util.List;

public class ChatSelectAdapter extends ArrayAdapter<ChatEntry> {
	public static List<ChatEntry> chats;
	private MelodyService service;

	public ChatSelectAdapter(Context context) {
		super(context, R.id.item);

		service = MelodyService.getInstance();

		setChats(AppRegistry.chatController.ordered);
	}

	public void setChats(List<ChatEntry> rpChats) {
		ChatSelectAdapter.chats = rpChats;
		Log.e("bvbvbzzzzd", String.valueOf(rpChats));
		for (int i = 0; i < chats.size(); i++) {
			add(chats.get(i));
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		@SuppressWarnings("unused")
		PresenceIcons icons = service.getPresenceIcons();
		String s = getItem(position).key;

		if (convertView == null) {

			LayoutInflater vi = (LayoutInflater) service
					.getSystemService(MelodyService.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.listblock, null);
		}

		TextView item = (TextView) convertView.findViewById(R.id.item);
		final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.msg);
		checkBox.setChecked(chats.get(position).selected);

		item.setText(s);
        item.setTextColor(ThemeColors.dividerColor);

		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatSelectAdapter.chats.get(position).selected = checkBox
						.isChecked();
				
			}
		});

		return convertView;
	}
}
