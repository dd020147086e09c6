package com.talreto.light.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talreto.light.R;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;

/**
 * Status icons for presences, the same icons as the status menu of the own profile. Each icon is
 * decoded once and then shared.
 */
public class PresenceIcons {

	private Context context;
	private Map<Integer, Bitmap> icons = new HashMap<Integer, Bitmap>();

	public PresenceIcons(Context context) {
		this.context = context;
	}

	/**
	 * Unavailable (or no presence) gives the offline icon; otherwise the icon of the mode, where
	 * no mode means available.
	 */
	public Bitmap getPresenceIcon(Presence presence) {
		int res;
		if (presence == null || !presence.isAvailable())
			res = R.drawable.status_ofline;
		else if (presence.getMode() == Presence.Mode.away)
			res = android.R.drawable.presence_away;
		else if (presence.getMode() == Presence.Mode.xa)
			res = R.drawable.ic_status_xa_18dp;
		else if (presence.getMode() == Presence.Mode.dnd)
			res = android.R.drawable.presence_busy;
		else if (presence.getMode() == Presence.Mode.chat)
			res = R.drawable.ic_status_chat_18dp;
		else
			res = android.R.drawable.presence_online;
		if (!icons.containsKey(res))
			icons.put(res, BitmapFactory.decodeResource(context.getResources(), res));
		return icons.get(res);
	}
}
