/*
 * Static holders for app-wide objects. MeloDyTalkApp.onCreate assigns every field, so each stays
 * null until that has run.
 */
package com.talreto.light.android.talk;

import android.os.Handler;

import com.talreto.light.android.Chats.ChatEntryList;
import com.talreto.light.android.Chats.ChatRoomList;
import com.talreto.light.android.room.EntryIndex;
import com.talreto.light.chat.roster.store.ContactStore;

public class AppRegistry {

	public static ListenerRegistry listenerRegistry;
	public static ContactRoster contactRoster;
	public static ContactStore contactStore;
	public static EntryIndex roomManager;
	public static ChatEntryList chatController;
	public static ChatRoomList messageController;
	/**
	 * Created in MeloDyTalkApp.onCreate, on the main thread, so it posts work to the main looper.
	 */
	public static Handler mainHandler;

	
	
	
}
