/*
 * Routes each incoming XMPP message for one account. processPacket first handles errors, typing
 * states, delivery receipts and "reding" receipts. It then hands group messages to
 * handleGroupMessage and chat, normal or headline messages to handleChatMessage, or answers the
 * Frind_Number/Show_Frind count exchange. The handlers classify the message (file type, YouTube
 * id, server-account notices), create roster contacts on first sight, save a ChatContact to
 * ChatHistory and raise notifications. Blocking and muting check the ordered lists of
 * AppRegistry's chatController and messageController.
 */
package com.talreto.light.xmpp.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ChatContact;
import com.talreto.light.android.Chats.ImageUtils;
import com.talreto.light.android.kmal.MainActivity;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.kmal.service;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.android.talk.LooperThread;
import com.talreto.light.chat.ChatHistory;
import com.talreto.light.chat.ConnectionNotifier;
import com.talreto.light.roster.Contact;

import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.ReceiptExtension;

public class MessagePacketListener implements PacketListener {


	/**
	 * Static, so any instance overwrites it: "your funds 250" from the server account leaves
	 * "250".
	 */
	public static String fundsInfo = "0";
	/**
	 * The server-account body with every "tmez" removed, set before TMYZ is dispatched.
	 */
	public static String tmezInfo = "";

	private Context context;
	private MelodyService melodyService;
	private String account;
	private SharedPreferences preferences;

	/**
	 * Sound work is posted here so the SoundPool fields are used from this one thread.
	 */
	private LooperThread notificationQueue = new LooperThread("notificationsQueue");

	public MessagePacketListener(Context service, XMPPConnection conn,
			String account) {
		new ArrayList<String>();
		this.context = service;
		this.connection = conn;
		this.account = account;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

		this.melodyService = MelodyService.getInstance();
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Called only from processPacket with a non-empty body, which the YouTube checks below rely
	 * on. Own echoes only change status; other occupants' messages are saved under the room's bare
	 * address with the sender's nickname.
	 */
	private void handleGroupMessage(Message message) {

		String from = message.getFrom();
		String msgBody = message.getBody();
		String packetID = message.getPacketID();

		// A missing id falls back to the clock's milliseconds, which then take the digit path
		// below.
		if (packetID == null || packetID.isEmpty()) {
			packetID = "" + System.currentTimeMillis();
		}

		int id;
		String idTmp;

		// Only the digits become the stored id: "abc123def45" gives 12345. No digits, or more than
		// an int holds (e.g. 11 digits), throws NumberFormatException, and the clock cast to int
		// is used instead.
		try {
			idTmp = packetID.replaceAll("[\\D]", "");

			id = Integer.parseInt(idTmp);
		} catch (NumberFormatException nfe) {
			id = (int) System.currentTimeMillis();
		}

		idTmp = "" + id;


		// For room@service/nick the resource is the sender's nickname and the bare address is the
		// room.
		String nickname = StringUtils.parseResource(from);

		String jid = StringUtils.parseBareAddress(from);

		String threadid = message.getThread();

		 // A body of exactly "is Upload Room" is a signal, dispatched as code 465 with nick and
		 // jid, and is never stored.
		 if(msgBody != null && msgBody.length()>1 && msgBody.equals("is Upload Room")) {

			 Bundle data = new Bundle();
			 data.putString("nick", nickname);
			 data.putString("jid", jid);

			 AppRegistry.listenerRegistry.dispatch(465, "shatstat", data, null);
			 return;
		 }

		String myNick = context.getResources().getString(R.string.Me);



		String fileUri = null;

		String type = null;

		// filetype values containing audio, img, video or youtube are kept verbatim, e.g.
		// "video-mp4"; any other becomes "msg". The file property is kept either way.
		if(message.getProperty("filetype") != null) {



			fileUri = (String) message.getProperty("file");
			if (((String) message.getProperty("filetype")).contains("audio") || ((String) message.getProperty("filetype")).contains("img") || ((String) message.getProperty("filetype")).contains("video") || ((String) message.getProperty("filetype")).contains("youtube")) {
				type = (String) message.getProperty("filetype");
			} else {
				type = "msg";
			}


		}else{
			// YouTube links are reduced to the video id
			if(msgBody.contains("https://www.youtube.com/watch")) {

				type = "youtube";

				fileUri =  msgBody.replaceAll("chat.example","").replaceAll("(?s).*?(https?://\\S+).*", "$1").replaceAll("https://www.youtube.com/watch\\?v=","");

				fileUri.replaceAll("https://www.youtube.com/watch\\?v=", "").replaceAll("\\?v=","");

				Log.d(MainActivity.TAG, "URL extracted: " + fileUri);
			} else if(msgBody.contains("https://www.youtube.com/embed/")){

				type = "youtube";

				fileUri =  msgBody.replaceAll("chat.example","").replaceAll("(?s).*?(https?://\\S+).*", "$1").replaceAll("https://www.youtube.com/embed/","");

				fileUri.replaceAll("https://www.youtube.com/embed/", "").replaceAll("\\?v=","");

				Log.d(MainActivity.TAG, "URL extracted: " + fileUri);
			}else if(msgBody.contains("https://www.youtu.be/")){

				type = "youtube";

				fileUri =  msgBody.replaceAll("chat.example","").replaceAll("(?s).*?(https?://\\S+).*", "$1").replaceAll("https://www.youtu.be/","");

				fileUri.replaceAll("https://www.youtu.be/", "").replaceAll("\\?v=","");

				Log.d(MainActivity.TAG, "URL extracted: " + fileUri);
			} else if(msgBody.contains("https://youtu.be/")){

				type = "youtube";

				fileUri =  msgBody.replaceAll("chat.example","").replaceAll("(?s).*?(https?://\\S+).*", "$1").replaceAll("https://youtu.be/","");

				fileUri.replaceAll("https://youtu.be/", "").replaceAll("\\?v=","");

				Log.d(MainActivity.TAG, "URL extracted: " + fileUri);
			} else {
				type = "msg";
			}

		}


		// In a joined room, our nickname there replaces the R.string.Me default.
		if (melodyService.getMucRooms(account).containsKey(jid)) {
			myNick = ((MultiUserChat) melodyService.getMucRooms(account).get(jid)).getNickname();
		}

		// Our own message echoed by the room is marked stlam, keyed by the raw packet id, not the
		// digit-only one.
		if (myNick.equals(nickname)) {

			Log.e("mynick",message.toXML());

			ChatHistory.markReceived(jid, packetID, ChatContact.MessageStatus.stlam);

		} else {

			// Muted senders are dropped before any contact is created or message saved.
			if (isMutedResource(from)) {
				return;
			}

			// create chat view
			if (AppRegistry.contactRoster.getContact(jid) == null) {
				Contact contact  = new Contact();
				contact.jid = jid;
				contact.type = Contact.ContactType.room;
				AppRegistry.contactRoster.addContact(contact);
			}

			Contact c = AppRegistry.contactRoster.getContact(jid);

			String strippedBody = msgBody.replaceAll("https://youtu.be/","")
					.replaceAll("https://www.youtu.be/","")
					.replaceAll("https://www.youtube.com/embed/","")
					.replaceAll("https://www.youtube.com/watch\\?v=","");

			ChatContact cc = new ChatContact(idTmp,
					ImageUtils.currentTimestamp(), c,
					 strippedBody, false,type,
					 ChatContact.MessageStatus.none, false ,true ,threadid ,nickname , fileUri ,0);

			ChatHistory.saveMessage(cc);

			// Only bodies that mention our nickname raise a notification; others are saved
			// silently.
			if (msgBody.contains(myNick)) {
				ConnectionNotifier.notifyMessage(account, from, ConnectionNotifier.MessageKind.Direct, nickname + ":" + msgBody,
						null,null,null,null,null);
			}

			// Messages from one fixed nickname on API 16+ carry a number: in "rank:x 1258", the
			// second space-separated token after ':' is "1258", cut before its first '8' to "125"
			// and dispatched as code 8 TMAYZ. A body lacking ':' or that token throws
			// ArrayIndexOutOfBoundsException.
			if (Build.VERSION.SDK_INT >= 16 && nickname.equals("التميز")) {

				Intent i = new Intent("com.talreto.light.android.CONNECTION_RECONNECT");

				if(msgBody != null){

					String[] IDNUM = msgBody.split(":");

					String[] m = IDNUM[1].split(" ");

					String number = m[1].split("8")[0];


					 Bundle data = new Bundle();
					 data.putString("nick", number);
					 data.putString("room", jid);

					 AppRegistry.listenerRegistry.dispatch(8, "TMAYZ", data, null);

				}

			}


		}

	}

	/**
	 * Gets the type name and digit-only id from processPacket and needs a non-null body. Steps run
	 * in order: server notices, block list, conference drop, closed-chat reply, badge, then saving
	 * and notification.
	 */
	private void handleChatMessage(Message message,String type,String id) {

		String from = message.getFrom();
		String msgBody = message.getBody();

		String jid = StringUtils.parseBareAddress(from).toLowerCase();

		PacketExtension imgResult = message.getExtension("img");
		PacketExtension videoResult = message.getExtension("ved");
		PacketExtension fileResult = message.getExtension("file");
		PacketExtension audioResult = message.getExtension("ply");

		// True when the bare address is a joined room, i.e. a private message from an occupant.
		boolean isMucMessage = melodyService.getMucRooms(account).containsKey(jid);

		// messages from the server account
		if (jid.equals("chat.example")) {

			// Checks run in order, so a body with both "your funds" and "tmez" counts as funds;
			// funds and tmez bodies are consumed and never saved.
			if (msgBody != null && msgBody.length() > 1) {

				if (msgBody.contains("your funds")) {
					fundsInfo = msgBody.replaceAll("your funds","").trim();
					service.updateCreditsDisplay();
					return;
				} else if (msgBody.contains("tmez")) {
					tmezInfo = msgBody.replaceAll("tmez","");
					Bundle data = new Bundle();
					AppRegistry.listenerRegistry.dispatch(77, "TMYZ", data, null);
					return;
				} else if (msgBody.contains("vip")) {
					// Taken only when the first word contains vip, and with no return, so the
					// message is also saved below.
					String[] mg = msgBody.split(" ");
					if(mg[0].contains("vip")) {
						MelodyService.vipMessage = msgBody.replaceAll("vip", "");
						Bundle data = new Bundle();
						AppRegistry.listenerRegistry.dispatch(31, "", data, null);
						melodyService.post(new Runnable() {
							@Override
							public void run() {
								MelodyService.updateVipStatus();
							}
						});
					}
				} else {
					// With zngarmsg on, other normal-type server messages are dropped; chat-type
					// ones go on.
					boolean enabled = preferences.getBoolean("zngarmsg",
							false);


					if (enabled && type.equals("normal")) {

						return;
					}
				}
			}


		}

		if (!from.equals("chat.example")) {
			if (!isMucMessage) {
				if (isBlockedJid(jid)) {
					return;
				}
			}

		}

		if (message.getExtension("jabber:x:conference") != null) {
			return;
		}

		boolean nutmsg = preferences.getBoolean("nutmsgz",
				false);

		// private chat is closed: answer a user with a notice instead, but not the server, a room
		// or another notice
		if (nutmsg) {

			final Message done = new Message(jid, Message.Type.chat);

				final String idn2 = "" + System.currentTimeMillis();
				done.setBody("الدردشة الخاصة مغلقة حاليا" + "\n" + "من الطرف الاخر");
				done.setPacketID(idn2);
				done.setSubject("تنبيه:");
				// The subject check stops two clients that both have nutmsgz on from answering
				// each other's notices forever.
				if (!isMucMessage && !jid.equals("chat.example") && !done.getSubject().equals(message.getSubject()))
				new Thread() {
					@Override
					public void run() {

						if (connection != null && connection.getUser() != null) {

							connection.sendPacket(done);

						}

					}
				}.start();

			// While nutmsgz is on every message returns here, room messages included, so nothing
			// is saved or badged.
			return;

		}

		// A message for any chat other than the open one raises that chat's badge; getActiveChat
		// must not return null.
		if (!melodyService.getActiveChat().equals(jid)) {

			melodyService.incrementBadge(account,jid);
		}

		if (isMucMessage) {

			if (isMutedResource(from)) {
				return;
			}

			// Room-private contacts are keyed by the full occupant address, so each occupant gets
			// its own chat.
			if (AppRegistry.contactRoster.getContact(from) == null) {
				Contact contact  = new Contact();
				contact.jid = from;
				contact.type = Contact.ContactType.chatroom;
				AppRegistry.contactRoster.addContact(contact);
			}

			Contact c = AppRegistry.contactRoster.getContact(from);

			String fileType = null;

			if(message.getProperty("filetype") != null) {
				if (((String) message.getProperty("filetype")).contains("audio") || ((String) message.getProperty("filetype")).contains("img") || ((String) message.getProperty("filetype")).contains("video") || ((String) message.getProperty("filetype")).contains("youtube")) {
					fileType = (String) message.getProperty("filetype");
				} else {
					fileType = "msg";
				}
			}else{
				// Without filetype, server-account bodies containing "~~" are saved as "ad".
				if (jid.equals("chat.example")){
					if (msgBody.contains("~~")) {
						fileType = "ad";
					}else
						fileType = "msg";
				}else
					fileType = "msg";
			}

			ChatContact cc = new ChatContact( id,
					ImageUtils.currentTimestamp(), c,
					msgBody, false,fileType,
					ChatContact.MessageStatus.none, false, false ,null ,null , (String) message.getProperty("file") ,0);



			ChatHistory.saveMessage(cc);


			ConnectionNotifier.notifyMessage(account, from, ConnectionNotifier.MessageKind.Chat, msgBody, imgResult,videoResult,fileResult,audioResult,c);


		} else {

			Contact contact;
			if (AppRegistry.contactRoster.getContact(jid) == null) {
				contact = new Contact();
				contact.jid = jid;
				AppRegistry.contactRoster.addContact(contact);
			}

			contact = AppRegistry.contactRoster.getContact(jid);

			String fileType;

			if(message.getProperty("filetype") != null) {

				if (((String) message.getProperty("filetype")).contains("audio") || ((String) message.getProperty("filetype")).contains("img") || ((String) message.getProperty("filetype")).contains("video") || ((String) message.getProperty("filetype")).contains("youtube")) {
					fileType = (String) message.getProperty("filetype");
				} else {
					fileType = "msg";
				}

			}else{
				if (jid.equals("chat.example")){
					if (msgBody.contains("~~")) {
						fileType = "ad";
					}else
						fileType = "msg";
				}else
					fileType = "msg";
			}

			ChatContact cc2 = new ChatContact( id,
					ImageUtils.currentTimestamp(), contact,
					msgBody, false,fileType,
					ChatContact.MessageStatus.none, false, false ,null ,null , (String) message.getProperty("file"),0 );


			ChatHistory.saveMessage(cc2);


			ConnectionNotifier.notifyMessage(account, jid, ConnectionNotifier.MessageKind.Chat, msgBody, imgResult,videoResult,fileResult,audioResult,contact);
		}

	}

	/**
	 * Substring test against every key in chatController.ordered: conference addresses compare the
	 * occupant nickname, others the local part. Key "bobby" blocks "bob@host" because it contains
	 * "bob".
	 */
	public static boolean isBlockedJid(String jid) {

		for (int i=0;i<AppRegistry.chatController.ordered.size();i++){
			if (jid.contains("@conference.chat.example")){
				if (AppRegistry.chatController.ordered.get(i).key.contains(StringUtils.parseResource(jid)) ) {
					return true;
				}
			}else {
				if (AppRegistry.chatController.ordered.get(i).key.contains(StringUtils.parseName(jid))) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True if any messageController key contains the resource part of the address, e.g. nick in
	 * room@service/nick.
	 */
	public static boolean isMutedResource(String resource){

		for (int i=0;i<AppRegistry.messageController.ordered.size();i++){
			if (AppRegistry.messageController.ordered.get(i).key.contains(StringUtils.parseResource(resource))){
				return true;
			}
		}
		return false;
	}

	/**
	 * Sound state used only inside notificationQueue runnables; soundLoading stops a second load
	 * request.
	 */
	private SoundPool soundPool;
	private int soundId;
	private boolean soundLoading;
	private long lastSoundTime;
	private XMPPConnection connection;


	protected AudioManager audioManager;



	/**
	 * A silent ringer skips the sound; a failure reading the mode is ignored and the sound still
	 * plays.
	 */
	public void playNotificationSound() {
		try {
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				return;
			}
		} catch (Exception e) {
		}

		notificationQueue.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Calls within 100 ms of the last one are dropped, so a burst of read receipts
					// gives one sound.
					if (Math.abs(System.currentTimeMillis() - lastSoundTime) <= 100) {
						return;
					}
					lastSoundTime = System.currentTimeMillis();
					if (soundPool == null) {
						soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
						soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
							@Override
							public void onLoadComplete(SoundPool soundPool, int sampleId,
													   int status) {
								// load returns at once and decodes in the background, so the first
								// sound plays from here once status is 0.
								if (status == 0) {
									try {

										soundPool.play(sampleId, 1, 1, 1, 0, 1);
									} catch (Exception e) {
									}
								}
							}
						});
					}
					if (soundId == 0 && !soundLoading) {
						soundLoading = true;
						soundId = soundPool.load(melodyService, R.raw.sound_out, 1);
					}
					// On the first call the sample may not be decoded yet; later calls play the
					// loaded sample directly.
					if (soundId != 0) {

						soundPool.play(soundId, 1, 1, 1, 0, 1);
					}
				} catch (Exception e) {
				}
			}
		});

	}


	/**
	 * The packet must be a Message or the cast throws. Receipt and typing-state handling run
	 * before any body routing.
	 */
	@Override
	public void processPacket(final Packet packet) {

		Message message = (Message) packet;
		String from = message.getFrom();

		String id = message.getPacketID();
		String jid = StringUtils.parseBareAddress(from).toLowerCase();

		String type = message.getType().name();
		String msgBody = message.getBody();

		// A missing id falls back to the clock; idTmp keeps only digits, e.g. "msg-42-x7" gives
		// "427", and is empty if there are none.
		if (id == null || id.isEmpty()) {
			id = "" + System.currentTimeMillis();
		}
		String idTmp;
		idTmp = id.replaceAll("\\D+","");

		// Error text longer than one character is dispatched as MSG_ERROR (code 64); handling
		// continues afterwards.
		if (type.equals("error")) {

			String info = message.getError().getMessage();
			if (info != null && info.length() > 1) {

				Bundle data = new Bundle();
				data.putString("msg", message.getError().getMessage());
				AppRegistry.listenerRegistry.dispatch(64, "MSG_ERROR", data, null);
			}

		}


		PacketExtension receipt = message.getExtension("reding");

		// typing notifications
		PacketExtension chatStateExtension = message.getExtension("http://jabber.org/protocol/chatstates");
		// Typing states are tracked only for senders outside joined rooms; an element name such as
		// "composing" maps to ChatState and is dispatched as code 5.
		if (chatStateExtension != null && !type.equals("error") && !melodyService.getMucRooms(account).containsKey(jid)) {
			ChatState state = null;
			try {
				state = ChatState.valueOf(chatStateExtension.getElementName());
				melodyService.setChatState(jid, state);
			} catch (Exception e) {
			}
			Bundle data = new Bundle();
			data.putString("state", state.name());
			data.putString("jid", jid);
			AppRegistry.listenerRegistry.dispatch(5, "shatstat", data, null);
		}

		// delivery receipts
		ReceiptExtension deliveryReceipt = (ReceiptExtension) message.getExtension("urn:xmpp:receipts");
		if (deliveryReceipt != null && !type.equals("error")) {
			// When from contains "conference", the resource test can switch jid to the full from
			// address, matching room-private contacts keyed that way.
			if (from.contains("conference") && StringUtils.parseResource(from) != "") {
				jid = from;
			}
			String elementName = deliveryReceipt.getElementName();
			// A request is answered with the digit-only id and the message goes on to body
			// handling; a received receipt only updates status.
			if (elementName.equals("request")) {
				melodyService.sendDeliveryReceipt(connection, jid, idTmp);
			} else if (elementName.equals("received")) {
				ChatHistory.markReceived(jid, idTmp, ChatContact.MessageStatus.stlam);
				return;
			}
		}

		if (receipt != null){
			 playNotificationSound();
			ChatHistory.markReceived(jid, idTmp, ChatContact.MessageStatus.red);

			return;
		}

		Log.e("lsdkfd",message.toXML());
		if (type.equals("groupchat")) {

			if (msgBody != null && msgBody.length() > 0) {

				handleGroupMessage(message);
			}
		} else if (type.equals("chat") || type.equals("normal")
				|| type.equals("headline")) {

			// Property names are matched through their list text, so any name containing
			// Frind_Number matches, e.g. "Frind_Number12".
			if(String.valueOf(message.getPropertyNames()).contains("Frind_Number")){

				Handler notv = new Handler(Looper.getMainLooper());


				notv.post(new DelayedPromptRunnable(this, message));

			}else if(String.valueOf(message.getPropertyNames()).contains("Show_Frind")) {

				// reply with the number of roster entries
				int myCards = this.melodyService.getRoster(melodyService.currentJid).getEntryCount();

				final Message done = new Message(message.getFrom(), Message.Type.normal);
				final String idn2 = "" + System.currentTimeMillis();
				// The count is packed into the property name: 12 entries give "Frind_Number12",
				// which ProfileUpdateRunnable strips back to "12".
				done.setProperty("Frind_Number"+myCards,4);
				done.setThread(melodyService.currentJid);
				done.setPacketID(idn2);

				// Sent on its own thread, and only if the connection for currentJid is logged in.
				new Thread() {
					@Override
					public void run() {

						XMPPConnection xmpp = melodyService.getConnection(melodyService.currentJid);

						if (xmpp != null && xmpp.getUser() != null) {

							xmpp.sendPacket(done);

						}

					}
				}.start();

				return;

			}else if (message.getBody() != null && message.getBody().length() > 0) {

			 // Bodyless chat messages, such as pure receipts or states, end here.
			 handleChatMessage(message,type,idTmp);
			}
		}

	}
}
