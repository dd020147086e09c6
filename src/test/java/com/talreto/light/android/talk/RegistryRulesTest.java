/*
 * Exercises three shared registries held by AppRegistry directly, without a server: the contact
 * roster's sort order, the listener registry's bitmask filter, and the chat store's rule of one
 * entry per JID. Each test works on the shared static instance instead of building its own.
 */
package com.talreto.light.android.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import com.talreto.light.android.Chats.ChatContact;
import com.talreto.light.chatlist.Contact;
import com.talreto.light.roster.Contact.ContactType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the app's registries rest on, as MeloDyTalkApp sets them up in AppRegistry. */
@RunWith(RobolectricTestRunner.class)
public class RegistryRulesTest {

    /**
     * The roster Contact is written out in full because the simple name Contact refers to the
     * chatlist class imported above.
     */
    private static com.talreto.light.roster.Contact contact(String jid, String name, ContactType type, int presenceLevel) {
        com.talreto.light.roster.Contact c = new com.talreto.light.roster.Contact();
        c.jid = jid;
        c.displayName = name;
        c.type = type;
        c.presenceLevel = presenceLevel;
        return c;
    }

    @Test
    public void theRosterKeepsInvitesThenRequestsThenPresenceThenNameOrder() {
        ContactRoster roster = AppRegistry.contactRoster;
        roster.addContact(contact("zed@chat.example", "zed", ContactType.user, 1));
        roster.addContact(contact("amy@chat.example", "Amy", ContactType.user, 0));
        roster.addContact(contact("bob@chat.example", "bob", ContactType.user, 0));
        roster.addContact(contact("req@chat.example", "req", ContactType.adfrind, 0));
        roster.addContact(contact("inv@chat.example", null, ContactType.invite, 0));
        roster.addContact(contact("away@chat.example", "away", ContactType.user, 3));

        List<String> order = new ArrayList<>();
        for (com.talreto.light.roster.Contact c : roster.contactList) {
            order.add(c.jid.split("@")[0]);
        }
        // The invite comes first even with a null name, then the adfrind request. Among the users,
        // zed (level 1) and away (level 3) come before amy and bob (both level 0), who follow in
        // name order.
        assertEquals(List.of("inv", "req", "zed", "away", "amy", "bob"), order);
        assertEquals("bob", roster.getContact("bob@chat.example").displayName);

        com.talreto.light.roster.Contact zed = roster.getContact("zed@chat.example");
        zed.presenceLevel = 0;
        roster.updateContact(zed);
        // With zed dropped to level 0, updateContact moves it after amy and bob by name, to the
        // last index, 5.
        assertEquals(5, roster.contactList.indexOf(zed));
        roster.removeContact(zed);
        assertNull(roster.getContact("zed@chat.example"));
    }

    @Test
    public void listenersGetOnlyTheEventsTheirMaskSelects() {
        final List<Integer> got = new ArrayList<>();
        ChatEventListener listener = new ChatEventListener() {
            @Override
            public void onEvent(int status, String statusText, Bundle subjects, ChatContact contact) {
                got.add(status);
            }
        };
        ListenerRegistry registry = AppRegistry.listenerRegistry;
        // The mask is 4 | 8 = 12. Status 4 passes (4 & 12 is not 0), 2 is dropped (2 & 12 is 0),
        // and 12 passes. After removal nothing arrives, so got is [4, 12].
        registry.addListener(listener, 4 | 8);
        registry.dispatch(4, "a", null, null);
        registry.dispatch(2, "b", null, null);
        registry.dispatch(12, "c", null, null);
        registry.removeListener(listener);
        registry.dispatch(4, "d", null, null);
        assertEquals(List.of(4, 12), got);
    }

    @Test
    public void theChatStoreKeepsOneEntryPerJid() {
        Contact first = new Contact();
        first.jid = "bob@chat.example";
        Contact again = new Contact();
        again.jid = "bob@chat.example";
        // A second contact with the same JID replaces the first: the size stays 1, and find
        // returns the later object.
        AppRegistry.contactStore.add(first);
        AppRegistry.contactStore.add(again);
        assertEquals(1, AppRegistry.contactStore.contacts.size());
        assertSame(again, AppRegistry.contactStore.find("bob@chat.example"));
        AppRegistry.contactStore.remove(again);
        assertNull(AppRegistry.contactStore.find("bob@chat.example"));
        assertEquals(0, AppRegistry.contactStore.contacts.size());
    }
}
