package com.talreto.light.android.talk;

import android.os.Bundle;

import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.roster.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactRoster {

	// properties
	public Map<String, Contact> contactsByJid = new HashMap<String, Contact>();


	public List<Contact> contactList = new ArrayList<Contact>();

		public ContactComparator comparator = new ContactComparator();
	
	/**
	 * Returns contact info for a buddy JID
	 * @param jid - The contact's JID
	 * @return Contact object
	 */
	public Contact getContact(String jid) {

		return contactsByJid.get(jid);
		
	}
	

	public void loadUserContacts(MelodyService melodyService)

	{
		try {
			for (int i=contactList.size()-1; i>=0; i--){
				if(contactList.get(i).type == Contact.ContactType.user)
				removeContact(AppRegistry.contactRoster.contactList.get(i));
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	public void addContact(Contact contact) {
		
		// add or replace contact by buddy jid
		contactsByJid.put(contact.jid, contact);
		// insert contact at its sorted position
		contactList.add(findInsertPosition(contact),contact);

		Bundle b = new Bundle();
		b.putString("jid",contact.jid);
		
	}

	/**
	 * Sorts the current contact list.
	 * @param useRoleWeights - Not used.
	 */
	public void sortContacts(boolean useRoleWeights){
		comparator.sortFlag=true;
		try {
			Collections.sort(contactList, comparator);
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e){
			e.printStackTrace();
		}

		Bundle b = new Bundle();
		b.putString("jid","");

	}
	

	// binary search for the position at which the contact keeps the list sorted
	public int findInsertPosition(Contact contact){
		int nElements = contactList.size();
		// if list is empty, new contact will be at position 0
		if(nElements == 0) return 0;
		int low = 0, high = nElements;

		while(Math.abs(low-high) > 1){
			int cur = (int)((low+high)/2);
			// attempt to get element at cur
			Contact el = contactList.get(cur);
			// if this has worked
			if(el != null){
				if(comparator.compare(contact,el) < 0){
					high = cur;
				}
				else{
					low = cur;
				}
			}
			else{
				low = cur;
			}
		}

		// decide between low and the slot right after it
		Contact el = contactList.get(low);
		if(el!=null){
			if(comparator.compare(contact,el) < 0){
				return low;
			}
		}
		return low+1;
	}

	/**
	 * Removes a contact from the contact list
	 * @param contact - The Contact object to remove.
	 */
	public void removeContact(Contact contact) {
		
        contactsByJid.remove(contact.jid);
		contactList.remove(contact);

		Bundle b = new Bundle();
		b.putString("jid",contact.jid);
		
    }
    public void updateContact(Contact contact){


		contactsByJid.put(contact.jid, contact);
		contactList.remove(contact);
		// insert contact at its sorted position
		contactList.add(findInsertPosition(contact),contact);

		Bundle b = new Bundle();
		b.putString("jid",contact.jid);

	}


}
