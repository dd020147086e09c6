package com.talreto.light.chatlist;

import com.talreto.light.android.widget.TimeStamp;

/**
 * One entry of the recent-chat list (the Chats tab), kept in AppRegistry.contactStore.
 */
public class Contact {

	public enum ContactType {
		user,
		room,
		chatroom
	}

	public ContactType kind;
	public String jid;
	public String name;
	/**
	 * The body of the latest message.
	 */
	public String statusMessage;
	/**
	 * The time of the latest message.
	 */
	public TimeStamp sortKey;
	public int unreadCount;

}
