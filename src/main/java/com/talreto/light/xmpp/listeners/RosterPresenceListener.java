/*
 * Mirrors one account's roster and presence events into the app's contact list. Roster entry
 * changes only broadcast an UPDATE intent. presenceChanged turns a subscribe request into a
 * friend-request contact, dispatching code 128. Any other presence updates or creates a contact
 * with presence level, status, name and caps node, then dispatches CONTACT_UPDATED with code 266
 * and the bare jid.
 */
package com.talreto.light.xmpp.listeners;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talreto.light.R;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.android.talk.MeloDyTalkApp;
import com.talreto.light.chat.ConnectionNotifier;
import com.talreto.light.roster.Contact;
import com.talreto.light.roster.Contact.ContactType;

import java.util.Collection;
import java.util.HashMap;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class RosterPresenceListener implements RosterListener {

	private MelodyService service;
	private String accountJid;
	/**
	 * Roster entry found for the most recently created contact. It persists across calls and is
	 * overwritten only when the lookup succeeds.
	 */
	private RosterEntry currentEntry=null;

	static {
		new HashMap<String, String>();
	}

	public RosterPresenceListener(String accountJid) {
		service = MelodyService.getInstance();
		this.accountJid = accountJid;

	}

	/**
	 * Maps a presence mode to the level stored on contacts: available 1, xa 2, away 3, chat 4, dnd
	 * 5, and 6 for null or any other mode. The same 6 marks unavailable contacts.
	 */
	public int modeToPriority(Presence.Mode mode) {
		if (mode == Presence.Mode.chat)
			return 4;
		if (mode == Presence.Mode.away)
			return 3;
		if (mode == Presence.Mode.xa)
			return 2;
		if (mode == Presence.Mode.dnd)
			return 5;
		if (mode == Presence.Mode.available)
			return 1;
		return 6;
	}

	@Override
	public void entriesAdded(Collection<String> addresses) {
		// All three roster callbacks ignore the changed addresses and broadcast the same UPDATE
		// action.
		Intent intent = new Intent("com.talreto.light.android.UPDATE");
		service.sendBroadcast(intent);

	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
		Intent intent = new Intent("com.talreto.light.android.UPDATE");
		service.sendBroadcast(intent);

	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
		Intent intent = new Intent("com.talreto.light.android.UPDATE");
		service.sendBroadcast(intent);

	}

	@Override
	public void presenceChanged(Presence presence1) {

		Log.e("presencepresence", presence1.toXML());
		String from = presence1.getFrom();
		Bundle infoBundle = null;
		// A subscription request becomes an adfrind contact with level 1, named by its bare
		// address, with the friend-request string as status. This overwrites an existing contact's
		// name and status, and returns before any roster lookup.
		if (presence1.getType() == Presence.Type.subscribe) {
			ConnectionNotifier.notifySubscriptionRequest(service, accountJid,	presence1.getFrom());

			String bareAddress = StringUtils.parseBareAddress(from);

			Contact contact = AppRegistry.contactRoster.getContact(bareAddress);

			if (contact != null) {

				contact.jid = bareAddress;
				contact.displayName = bareAddress;
				contact.presenceLevel = 1;
				contact.statusMessage = MeloDyTalkApp.getStringRes(R.string.friendrequest);

				contact.type = ContactType.adfrind;

				AppRegistry.contactRoster.updateContact(contact);

			} else {
				contact = new Contact();

				contact.jid = bareAddress;
				contact.displayName = bareAddress;
				contact.presenceLevel = 1;
				contact.statusMessage = MeloDyTalkApp.getStringRes(R.string.friendrequest);
				contact.type = ContactType.adfrind;

				AppRegistry.contactRoster.addContact(contact);

			}

			infoBundle = new Bundle();
			// Code 128 with an empty bundle, unlike the 266 with a jid sent for ordinary presence.
			AppRegistry.listenerRegistry.dispatch(128, "CONTACT_UPDATED",
					infoBundle, null);

			return;

		}

		String bareAddress = StringUtils.parseBareAddress(from);
		Roster roster = service.getRoster(accountJid);
		// Entry is null when the sender is not on this account's roster; the bare address then
		// serves as the display name.
		RosterEntry re = roster.getEntry(bareAddress);

		String contactName = bareAddress;

		if (re != null && re.getName() != null) {
			contactName = re.getName();

		}

		Contact contact = null;

		Presence.Mode mode = presence1.getMode();

		if (mode == null) {

			// A presence without a mode counts as available, so it gets level 1.
			mode = Presence.Mode.available;

		}

		String status = presence1.getStatus();

		if (status != null && status.length() > 0) {

			// Non-empty status text is wrapped in parentheses, e.g. "at work" becomes "(at work)".
			// Null or empty becomes "".
			status = "(" + status + ")";

		} else {

			status = "";
		}

		String NodeAgent = "";

		contact = AppRegistry.contactRoster.getContact(bareAddress);

		// Caps node is looked up with the service's current jid, not this listener's accountJid.
		NodeAgent = service.getCapsNode(MelodyService.currentJid,bareAddress);

		if (contact != null) {

			// Available presence refreshes jid, level, status, client node, name and subscription.
			// Unavailable only sets level 6 and clears the status, keeping the rest.
			if (presence1.isAvailable()) {
				contact.jid = bareAddress;
				contact.presenceLevel = modeToPriority(mode);
				contact.statusMessage = status;
				contact.clientNode = NodeAgent;
				contact.displayName = contactName;
				if(re!=null)
					contact.subscription = re.getType().name();

			} else {
				{
					contact.presenceLevel = 6;
					contact.statusMessage = "";
				}

			}

			AppRegistry.contactRoster.updateContact(contact);

		} else {
			Contact rosterEnt = null;
			
			try {
			// New contacts take their subscription from the roster of MelodyService.currentJid,
			// and any lookup exception is ignored.
			currentEntry =	service.getRoster(MelodyService.currentJid).getEntry(bareAddress);
			} catch (Exception ignored) {}
			
			rosterEnt = new Contact();
			rosterEnt.jid = bareAddress;
			rosterEnt.displayName = contactName;
			if(currentEntry!=null)
				rosterEnt.subscription = currentEntry.getType().name();
			rosterEnt.clientNode = NodeAgent;
			rosterEnt.presenceLevel = presence1.isAvailable() ? modeToPriority(mode) : 6;
			rosterEnt.statusMessage = status;

			rosterEnt.type =ContactType.user;
			
			// Addresses containing "conference" become a room when no resource part is found,
			// otherwise adfrind. All other addresses stay user.
			if(bareAddress.contains("conference")&&StringUtils.parseResource(bareAddress)=="")
			{
				rosterEnt.type =ContactType.room;
			}else
			if(bareAddress.contains("conference")&&StringUtils.parseResource(bareAddress)!="")
				rosterEnt.type =ContactType.adfrind;
			
			AppRegistry.contactRoster.addContact(rosterEnt);
		}

		infoBundle = new Bundle();
		// The bare jid travels under key "jid" so listeners can tell which contact changed.
		infoBundle.putString("jid", bareAddress);
		AppRegistry.listenerRegistry.dispatch(266, "CONTACT_UPDATED",
				infoBundle, null);

	}
}
