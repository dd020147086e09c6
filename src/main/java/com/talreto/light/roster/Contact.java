package com.talreto.light.roster;

import java.io.Serializable;

/**
 * A contact kept in AppRegistry.contactRoster: a roster user, a room, a room occupant
 * (chatroom), a friend request (adfrind) or a room invitation. It travels as an Intent extra
 * and inside ChatContact, so it is Serializable.
 */
public class Contact implements Serializable {

	public enum ContactType {user, room, chatroom, adfrind, invite}

	public String jid;
	public ContactType type;
	public String displayName;
	// 1 available, 2 xa, 3 away, 4 chat, 5 dnd, 6 offline or pending
	public int presenceLevel;
	public String statusMessage;
	public String nickname;
	public String roomName;
	public int unreadCount;
	// XEP-0115 node of the contact's client
	public String clientNode;
	public String subscription;
	public String rosterType;
	public String fileName;
	public String avatarPath;
}
