/*
 * Moves chat messages between a per-account list cached in MelodyService, keyed by
 * MelodyService.currentJid and the contact JID, and rows in the MelodyProvider message table.
 * loadMessages fills the cache from stored rows. saveMessage appends a new message to the cache,
 * refreshes the recent-chat entry in AppRegistry.contactStore, notifies listeners with code 4 and
 * stores messages outside rooms. markReceived, updateProgress and setReceived change a message on
 * a new thread, first in the cached list and then in the newest stored row with the same JID and
 * id. The status methods return before that work is done, so the new state may not be visible
 * right after the call.
 */
package com.talreto.light.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.talreto.light.android.Chats.ChatContact;
import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.android.widget.TimeStamp;
import com.talreto.light.chatlist.Contact;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Keeps chat messages in the service cache and in the message provider.
 */
public class ChatHistory {

    /**
     * Returns the cached messages of the contact. For JIDs outside conferences
     * without a resource, the stored rows are appended as well (only the
     * last 10 unless <code>all</code> is set).
     */

    public static List<ChatContact> loadMessages(com.talreto.light.roster.Contact contact, boolean all) {
        MelodyService service = MelodyService.getInstance();
        // The cached list for this account and contact is both the result and the list that stored
        // rows are appended to, after anything it already holds.
        List<ChatContact> chat = MelodyService.getInstance().getChatMessages(MelodyService.currentJid, contact.jid);
        if (!contact.jid.contains("conference") && StringUtils.parseResource(contact.jid) == "") {
            // Rows are sorted by _id, so they are appended oldest first in insertion order.
            Cursor cursor = service.getContentResolver().query(MelodyProvider.messageUri, null, "jid = ?", new String[]{contact.jid}, "_id");
            if (cursor != null && cursor.getCount() > 0) {
                // Without all, only the last 10 rows are read: with 25 rows the cursor starts at
                // position 15 and reads positions 15 to 24.
                if (cursor.getCount() > 10 && all == false) {
                    cursor.moveToPosition(cursor.getCount() - 10);
                } else {
                    cursor.moveToFirst();
                }
                // The do-while reads before moving because the count check above has already
                // placed the cursor on a row.
                do {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String message = cursor.getString(cursor.getColumnIndex("body"));
                    String time = cursor.getString(cursor.getColumnIndex("stamp"));
                    String status = cursor.getString(cursor.getColumnIndex("received"));
                    // me and ismuc are stored as text; Boolean.valueOf gives true only for "true",
                    // ignoring case, and false for anything else, null included.
                    boolean fromMe = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("me")));
                    boolean ismuc = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("ismuc")));
                    int progres = cursor.getInt(cursor.getColumnIndex("progres"));
                    String uri = cursor.getString(cursor.getColumnIndex("uri"));
                    // MessageStatus.valueOf needs the stored received text to be an exact constant
                    // name; other text throws IllegalArgumentException and null throws
                    // NullPointerException, which ends the load before the cursor is closed.
                    chat.add(new ChatContact(id, time, contact, message, fromMe, type, ChatContact.MessageStatus.valueOf(status), false, ismuc, null, null, uri, progres));
                } while (cursor.moveToNext());
                // The filled list is put back into the cache under the same account and contact
                // keys.
                service.putChatMessages(MelodyService.currentJid, contact.jid, chat);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return chat;
    }


    /**
     * Adds the message to the cache, then creates or updates its recent-chat entry and dispatches
     * code 4. The message is written to the provider only when isMuc is false.
     */
    public static void saveMessage(ChatContact message) {
        MelodyService service = MelodyService.getInstance();

        List<ChatContact> chat = service.getChatMessages(MelodyService.currentJid, message.getPresence().jid);
        // An empty cache is filled from stored rows first, so the new message goes after the last
        // 10 stored ones instead of starting a fresh list.
        if (chat.isEmpty()) {
            chat = loadMessages(message.getPresence(), false);
        }
        chat.add(message);
        service.putChatMessages(MelodyService.currentJid, message.getPresence().jid, chat);
        // The recent-chat entry is looked up by the message's JID; a missing one is built below,
        // while an existing one only gets its unread count, preview text and sort time refreshed.
        Contact contact = AppRegistry.contactStore.find(message.getPresence().jid);
        if (contact == null) {
            contact = new Contact();
            String jid, alias;
            Contact.ContactType state;
            // Kind and name follow the JID: conference JIDs that pass the resource check become
            // rooms named by parseName, other conference JIDs become chatrooms, and all other JIDs
            // become users named by the full JID.
            if (message.getPresence().jid.contains("conference") && StringUtils.parseResource(message.getPresence().jid) == "") {
                jid = message.getPresence().jid;
                alias = StringUtils.parseName(jid);
                state = Contact.ContactType.room;
            }
            else if (message.getPresence().jid.contains("conference") && StringUtils.parseResource(message.getPresence().jid) != "") {
                jid = message.getPresence().jid;
                alias = StringUtils.parseResource(message.getPresence().jid + "/" + StringUtils.parseName(message.getPresence().jid));
                state = Contact.ContactType.chatroom;
            } else {
                jid = message.getPresence().jid;
                alias = message.getPresence().jid;
                state = Contact.ContactType.user;
            }
            contact.kind = state;
            contact.jid = jid;
            contact.name = alias;
            contact.statusMessage = message.getBody();
            // The message stamp becomes the entry's sort key, so the entry's sort key tracks the
            // latest saved message.
            TimeStamp time = TimeStamp.parseDate(message.getStamp());
            contact.sortKey = time;
            // updateBadgeCount receives the entry's current unread count, and its result is stored
            // back. A new entry passes the Contact default.
            contact.unreadCount = service.updateBadgeCount(message.getPresence().jid, contact.unreadCount);
            AppRegistry.contactStore.add(contact);
        } else {
            contact.unreadCount = service.updateBadgeCount(message.getPresence().jid, contact.unreadCount);
            contact.statusMessage = message.getBody();
            TimeStamp time = TimeStamp.parseDate(message.getStamp());
            contact.sortKey = time;
            AppRegistry.contactStore.update(contact);
        }
        // Listeners get code 4 with the JID in the bundle and the message itself as payload;
        // markReceived and updateProgress send the same code with a null payload.
        Bundle data = new Bundle();
        data.putString("jid", message.getPresence().jid);
        AppRegistry.listenerRegistry.dispatch(4, "", data, message);
        // Room messages stay only in the cache. Because this branch runs only when isMuc is false,
        // ismuc is always stored as "false".
        if (!message.isMuc()) {
            ContentValues values = new ContentValues();
            values.put("id", message.getId());
            values.put("type", message.getType());
            values.put("jid", message.getPresence().jid);
            values.put("stamp", message.getStamp());
            values.put("body", message.getBody());
            values.put("me", message.isFromMe() ? "true" : "false");
            values.put("ismuc", message.isMuc() == false ? "false" : "true");
            // The row is always stored with received set to send, whatever state the message
            // object holds.
            values.put("received", ChatContact.MessageStatus.send.name());
            values.put("uri", message.getUri());
            values.put("progres", message.getProgress());
            // cot holds the result of a second updateBadgeCount call, made with the count already
            // stored on the entry above.
            values.put("cot", service.updateBadgeCount(message.getPresence().jid, contact.unreadCount));
            service.getContentResolver().insert(MelodyProvider.messageUri, values);
        }

    }

    /**
     * Runs on a new thread and returns at once. Each cached message whose id equals id takes the
     * new state, with its body and the state logged, and listeners then get code 4. For JIDs
     * without "conference", the stored row is updated as well.
     */
    public static void markReceived(final String jid, final String id, final ChatContact.MessageStatus state) {
        final MelodyService service = MelodyService.getInstance();
        new Thread() {
            @Override
            public void run() {
                List<ChatContact> chat = service.getChatMessages(MelodyService.currentJid, jid);
                try {
                    // A copy of the cached list is iterated, so a message added meanwhile does
                    // not stop the loop before the remaining items.
                    for (ChatContact cm : new ArrayList<ChatContact>(chat)) {
                        if (cm != null) {
                            if (cm.getId() != null) {
                                if (cm.getId().equals(id)) {
                                    Log.e("fghjxxdddkk", cm.getBody());
                                    Log.e("fghjxxdddkk", state.name());
                                    cm.setMessageState(state);
                                }
                            }
                        }

                    }
                } catch (ConcurrentModificationException cme) {
                    cme.printStackTrace();
                }
                Bundle data = new Bundle();
                data.putString("jid", jid);
                AppRegistry.listenerRegistry.dispatch(4, "", data, null);

                if (!jid.contains("conference")) {
                    // String.valueOf turns a null id into the text "null", so such a query matches
                    // only rows storing that text.
                    Cursor cursor = service.getContentResolver().query(MelodyProvider.messageUri, null, "jid = ? AND id = ?", new String[]{jid, String.valueOf(id)}, "_id");
                    if (cursor != null && cursor.getCount() > 0) {
                        // When several rows share the JID and id, moveToLast picks the one with
                        // the highest _id because rows are sorted by _id, and only that row is
                        // updated.
                        cursor.moveToLast();
                        String _id = cursor.getString(cursor.getColumnIndex("_id"));
                        ContentValues values = new ContentValues();
                        values.put("received", state.name());
                        service.getContentResolver().update(MelodyProvider.messageUri, values, "_ID = '" + _id + "'", null);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }.start();
    }

    /**
     * Follows the same path as markReceived without logging, but also sets the message's progress,
     * both in the cache and in the stored row.
     */
    public static void updateProgress(final String jid, final String id, final ChatContact.MessageStatus state, final int progres, final String uri) {
        final MelodyService service = MelodyService.getInstance();
        new Thread() {
            @Override
            public void run() {
                List<ChatContact> chat = service.getChatMessages(MelodyService.currentJid, jid);
                try {
                    for (ChatContact cm : new ArrayList<ChatContact>(chat)) {
                        if (cm != null) {
                            if (cm.getId() != null) {
                                if (cm.getId().equals(id)) {
                                    cm.setMessageState(state);
                                    cm.setProgress(progres);
                                }
                            }
                        }

                    }
                } catch (ConcurrentModificationException cme) {
                    cme.printStackTrace();
                }
                Bundle data = new Bundle();
                data.putString("jid", jid);
                AppRegistry.listenerRegistry.dispatch(4, "", data, null);

                if (!jid.contains("conference")) {
                    Cursor cursor = service.getContentResolver().query(MelodyProvider.messageUri, null, "jid = ? AND id = ?", new String[]{jid, String.valueOf(id)}, "_id");
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToLast();
                        String _id = cursor.getString(cursor.getColumnIndex("_id"));
                        ContentValues values = new ContentValues();
                        values.put("received", String.valueOf(state));
                        values.put("progres", progres);
                        // A null uri leaves the stored uri as it was, while state and progress are
                        // always written.
                        if (uri != null) {
                            values.put("uri", uri);
                        }
                        service.getContentResolver().update(MelodyProvider.messageUri, values, "_ID = '" + _id + "'", null);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }.start();
    }

    /**
     * Performs the same cache and row update as markReceived, but logs nothing and dispatches
     * nothing, so only the cached message and its stored row change.
     */
    public static void setReceived(final String jid, final String id, final ChatContact.MessageStatus state) {
        final MelodyService service = MelodyService.getInstance();
        new Thread() {
            @Override
            public void run() {
                List<ChatContact> chat = service.getChatMessages(MelodyService.currentJid, jid);
                try {
                    for (ChatContact cm : new ArrayList<ChatContact>(chat)) {
                        if (cm != null) {
                            if (cm.getId() != null) {
                                if (cm.getId().equals(id)) {
                                    cm.setMessageState(state);
                                }
                            }
                        }
                    }
                } catch (ConcurrentModificationException cme) {
                    cme.printStackTrace();
                }

                if (!jid.contains("conference")) {
                    Cursor cursor = service.getContentResolver().query(MelodyProvider.messageUri, null, "jid = ? AND id = ?", new String[]{jid, String.valueOf(id)}, "_id");
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToLast();
                        String _id = cursor.getString(cursor.getColumnIndex("_id"));
                        ContentValues values = new ContentValues();
                        values.put("received", state.name());
                        service.getContentResolver().update(MelodyProvider.messageUri, values, "_ID = '" + _id + "'", null);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }.start();
    }
}
