/*
 * Orders contacts by weight, highest first. The type adds 1000 for adfrind or 2000 for invite.
 * When useRoleWeights is set, presence levels 1 to 5 add between 20 and 23, and any other level
 * adds nothing. Equal weights fall back to a case-insensitive comparison of display names.
 */
package com.talreto.light.android.talk;

import com.talreto.light.roster.Contact;

import java.util.Comparator;

/**
 * A class to compare contact objects. Used for generating sorted lists
 * of contacts.
 *
 */
class ContactComparator implements Comparator<Contact> {
	public boolean sortFlag;
	public boolean useRoleWeights=true;
		@Override
		public int compare(Contact o1, Contact o2) {

			 // weight contacts by type, then by rank
			 int val1=0;
			 int val2=0;
			 if (o1.type==Contact.ContactType.adfrind) {val1=1000;}
			 if (o2.type==Contact.ContactType.adfrind) {val2=1000;}
			 if (o1.type==Contact.ContactType.invite) {val1=2000;}
			 if (o2.type==Contact.ContactType.invite) {val2=2000;}
			 
			 if (useRoleWeights) {
				 switch (o1.presenceLevel) {
				 case 0:
					 break;
				case 1:
					val1+=23;
					break;
				case 2:
					val1+=22;
					break;
				case 3:
					val1+=20;
					break;
				case 4:
					val1+=23;
					break;
				case 5:
					val1+=21;
					break;

				

				 }
				 switch (o2.presenceLevel) {
				 case 0:
					break;
				case 1:
					val2+=23;
					break;
				case 2:
					val2+=22;
					break;
				case 3:
					val2+=20;
					break;
				case 4:
					val2+=23;
					break;
				case 5:
					val2+=21;
					break;


			
				}
			
			
			 }

			 // Subtracting val1 from val2 puts the heavier contact first. For example, an invite
			 // at level 3 (2020) against an adfrind at level 1 (1023) gives 1023 - 2020 = -997, so
			 // the invite sorts ahead. A null displayName compares as the text "null".
			 int result = val2-val1;
			 if (result!=0) {return result;}
			 else { return String.valueOf(o1.displayName).compareToIgnoreCase(String.valueOf(o2.displayName)); }

	
	}
	
	

}
