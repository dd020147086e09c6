/*
 * Posts the app's notifications on one channel. Each posting method gets the manager from
 * getManager and a builder from build, whose content intent opens MainActivity with the account
 * and jid extras. The notification id decides what replaces what: jid hashes for messages,
 * prefixed hashes for invitations and friend requests, and fixed ids for the rest. statusShown
 * tracks whether the ongoing state notification is up, so refresh only redraws one that already
 * exists.
 */
package com.talreto.light.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.talreto.light.R;
import com.talreto.light.android.kmal.MainActivity;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.roster.Contact;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

/**
 * The app's notifications: messages, mentions, room invitations, friend requests, file transfer
 * requests, short notices and the connection state. Each opens the main screen.
 */
public class ConnectionNotifier {

	/** Direct: the user's nick was mentioned in a room. Chat: a private message. */
	public enum MessageKind { Direct, Chat }

	private static final String CHANNEL_ID = "messages";
	/**
	 * Fixed ids: each new notification of these kinds replaces the previous one of the same kind.
	 */
	private static final int STATUS_ID = 1;
	private static final int USER_ID = 2;
	private static final int FILE_ID = 3;

	private static boolean statusShown = false;

	private static NotificationManager getManager(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O; creating the channel when it is missing lets the
		// first notification of any kind set it up, and later calls find it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		return manager;
	}

	private static NotificationCompat.Builder build(Context context, String title, String text, int icon,
			String account, String jid) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("account", account);
		intent.putExtra("jid", jid);
		// FLAG_IMMUTABLE exists only from Android M; FLAG_UPDATE_CURRENT makes the pending intent
		// carry the newest extras.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		// The request code is the jid's hash, so different chats get separate pending intents
		// instead of overwriting each other's extras; a null jid uses 0.
		PendingIntent open = PendingIntent.getActivity(context, jid == null ? 0 : jid.hashCode(), intent, flags);
		return new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentIntent(open)
				.setAutoCancel(true)
				.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
	}

	/**
	 * A private message (Chat, from the chat's jid) or a mention in a room (Direct, from the
	 * occupant); none while that chat is on screen.
	 */
	public static void notifyMessage(String account, String from, MessageKind kind, String text,
			PacketExtension img, PacketExtension video, PacketExtension file, PacketExtension audio,
			Contact contact) {
		MelodyService service = MelodyService.getInstance();
		// the main screen's unread count (its tab title and the launcher badge)
		service.sendBroadcast(new Intent("com.talreto.light.android.NEW_MESSAGE"));
		// Mentions are keyed on the room's bare jid; private messages use the contact's jid when
		// known, otherwise the sender as given.
		String jid = kind == MessageKind.Direct ? StringUtils.parseBareAddress(from)
				: (contact != null && contact.jid != null ? contact.jid : from);
		// No notification while this chat is on screen; the broadcast above is still sent first,
		// so the unread count updates.
		if (jid.equals(service.getActiveChat())) {
			return;
		}
		String title;
		// The local part of a bare jid (user@host gives user), or the resource of a full jid such
		// as room@host/nick (gives nick); an empty result falls back to the whole jid.
		if (kind == MessageKind.Direct || StringUtils.parseResource(jid).length() == 0) {
			title = StringUtils.parseName(jid);
		} else {
			title = StringUtils.parseResource(jid);
		}
		if (title.length() == 0) {
			title = jid;
		}
		if (img != null) {
			text = "[صورة] " + text;
		} else if (video != null) {
			text = "[فيديو] " + text;
		} else if (file != null) {
			text = "[ملف] " + text;
		} else if (audio != null) {
			text = "[صوت] " + text;
		}
		// The id is the jid's hash, so a newer message from the same chat replaces the older one.
		getManager(service).notify(jid.hashCode(),
				build(service, title, text, android.R.drawable.stat_notify_chat, account, jid).build());
	}

	public static void notifyInvitation(String account, String room, String inviter, String reason, String password) {
		MelodyService service = MelodyService.getInstance();
		String text = StringUtils.parseBareAddress(inviter);
		if (reason != null && reason.length() > 0) {
			text = text + ": " + reason;
		}
		// The "invite " prefix keeps this id apart from a message notification for the same room
		// jid.
		getManager(service).notify(("invite " + room).hashCode(), build(service, "دعوة إلى غرفة " + StringUtils.parseName(room),
				text, android.R.drawable.stat_notify_chat, account, room).build());
	}

	public static void notifySubscriptionRequest(Context context, String account, String from) {
		String jid = StringUtils.parseBareAddress(from);
		getManager(context).notify(("subscribe " + jid).hashCode(), build(context, context.getString(R.string.friendrequest),
				jid, android.R.drawable.stat_notify_chat, account, jid).build());
	}

	/** The latest file transfer request: who offers which file. */
	public static void notifyFileTransfer() {
		MelodyService service = MelodyService.getInstance();
		// With no request there is nothing to show; otherwise the newest request is shown under
		// FILE_ID and replaces any earlier one.
		if (MelodyService.fileTransferRequests.isEmpty()) {
			return;
		}
		FileTransferRequest request = MelodyService.fileTransferRequests.get(MelodyService.fileTransferRequests.size() - 1);
		String from = StringUtils.parseBareAddress(request.getRequestor());
		getManager(service).notify(FILE_ID, build(service, "طلب إرسال ملف", from + ": " + request.getFileName(),
				android.R.drawable.stat_sys_download, MelodyService.currentJid, from).build());
	}

	public static void notifyUser(Context context, String text) {
		getManager(context).notify(USER_ID, build(context, context.getString(R.string.app_name), text,
				android.R.drawable.stat_sys_warning, MelodyService.currentJid, null).build());
	}

	/** The lasting connection-state notification, with the given status text. */
	public static void updateNotification(Context context, String status) {
		boolean online = MelodyService.getInstance().isAnyConnected();
		NotificationCompat.Builder builder = build(context, context.getString(R.string.app_name), status,
				online ? android.R.drawable.presence_online : android.R.drawable.presence_offline,
				MelodyService.currentJid, null);
		// Ongoing, with no sound or lights, so reposting with a new status quietly replaces the
		// notification; this clears the defaults that build set.
		builder.setOngoing(true).setAutoCancel(false).setOnlyAlertOnce(true).setDefaults(0);
		getManager(context).notify(STATUS_ID, builder.build());
		statusShown = true;
	}

	public static void cancelNotification() {
		getManager(MelodyService.getInstance()).cancel(STATUS_ID);
		statusShown = false;
	}

	/** Shows the connection state again, if it is shown. */
	public static void refresh() {
		if (statusShown) {
			MelodyService service = MelodyService.getInstance();
			updateNotification(service, service.getConnectionStatus());
		}
	}

	public static void clear(Context context) {
		getManager(context).cancelAll();
		statusShown = false;
	}

	public static void stopNotifications(Context context) {
		clear(context);
	}
}
