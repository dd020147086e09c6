package com.talreto.light.chat.roster.store;

import com.talreto.light.chatlist.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The recent-chat entries: a list (the Chats tab's adapter shows it) and a map by jid, kept in
 * step.
 */
public class ContactStore {

	public List<Contact> contacts = new ArrayList<Contact>();

	public Map<String, Contact> contactsByJid = new HashMap<String, Contact>();

	public Contact find(String jid) {
		return contactsByJid.get(jid);
	}

	/**
	 * Appends the entry; an entry with the same jid is replaced.
	 */
	public void add(Contact contact) {
		remove(find(contact.jid));
		contactsByJid.put(contact.jid, contact);
		contacts.add(contact);
	}

	public void update(Contact contact) {
		if (!contacts.contains(contact)) {
			add(contact);
		}
	}

	public void remove(Contact contact) {
		if (contact != null) {
			contactsByJid.remove(contact.jid);
			contacts.remove(contact);
		}
	}

}
