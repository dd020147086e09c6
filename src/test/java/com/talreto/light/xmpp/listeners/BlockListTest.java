/*
 * Tests how MessagePacketListener's static checks read a full JID against lists kept in
 * AppRegistry. An entry with key "mallory" added to chatController blocks a user with that name,
 * or a room occupant with that nick. An entry with key "troll" added to messageController mutes
 * that nick in rooms.
 */
package com.talreto.light.xmpp.listeners;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talreto.light.android.Chats.ChatEntry;
import com.talreto.light.android.Chats.ChatRoomEntry;
import com.talreto.light.android.talk.AppRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The block list matches a user by name, or a room occupant by nick; the ignore list by nick. */
@RunWith(RobolectricTestRunner.class)
public class BlockListTest {

    @Test
    public void blockedUsersAndRoomNicksAreFound() {
        // Only the key is set; the checks match on the key alone.
        ChatEntry blocked = new ChatEntry();
        blocked.key = "mallory";
        AppRegistry.chatController.add(blocked);

        assertTrue(MessagePacketListener.isBlockedJid("mallory@chat.example/phone"));
        // A conference address is judged by its resource, the occupant's nick, so mallory is
        // blocked here too.
        assertTrue(MessagePacketListener.isBlockedJid("i5room@conference.chat.example/mallory"));
        assertFalse(MessagePacketListener.isBlockedJid("alice@chat.example/phone"));
        // The reverse case: a room whose local part equals the blocked key is not blocked when the
        // nick differs.
        assertFalse(MessagePacketListener.isBlockedJid("mallory@conference.chat.example/alice"));
    }

    @Test
    public void ignoredNicksAreMutedInRooms() {
        // A ChatRoomEntry in messageController acts as an ignore list, apart from the ChatEntry
        // block list above.
        ChatRoomEntry ignored = new ChatRoomEntry();
        ignored.key = "troll";
        AppRegistry.messageController.add(ignored);

        assertTrue(MessagePacketListener.isMutedResource("i5room@conference.chat.example/troll"));
        assertFalse(MessagePacketListener.isMutedResource("i5room@conference.chat.example/alice"));
    }
}
