/*
 * Turns a multi-user chat invitation into a roster contact of type invite, keyed by the room's
 * local part. It then dispatches code 128 CONTACT_UPDATED and passes the invitation, with the
 * account given at construction, to ConnectionNotifier.
 */
package com.talreto.light.xmpp.listeners;

import android.os.Bundle;

import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.chat.ConnectionNotifier;
import com.talreto.light.roster.Contact;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;

public class InvitationReceiver implements InvitationListener {

	String account;

	public InvitationReceiver(String account) {
		this.account=account;
	}

	@Override
	public void invitationReceived(Connection conn, String room,
								   String aInviter, String aReason, String aPassword, Message aMessage) {

		String[] r=room.split("\\@");
		String roomId=r[0];

		if (AppRegistry.contactRoster.getContact(roomId) == null) {
			Contact contact = new Contact();
			contact.jid = roomId;
			contact.type = Contact.ContactType.invite;
			contact.nickname = roomId;
			contact.roomName = aInviter;
			contact.unreadCount = 1;
			AppRegistry.contactRoster.addContact(contact);
		} else {
			// An existing contact is overwritten, and unreadCount is set to 1 rather than raised,
			// so repeated invitations keep one unread; roomName receives the inviter.
			Contact c = AppRegistry.contactRoster.getContact(roomId);
			c.type = Contact.ContactType.invite;
			c.unreadCount = 1;
			c.nickname = roomId;
			c.roomName = aInviter;
			AppRegistry.contactRoster.updateContact(c);
		}
		// The bundle is empty, so listeners learn only that a contact changed.
		Bundle data = new Bundle();
		AppRegistry.listenerRegistry.dispatch(128, "CONTACT_UPDATED", data, null);

		ConnectionNotifier.notifyInvitation(account, room, aInviter, aReason, aPassword);
	}

}
