package com.talreto.light.android.talk;

import android.os.Bundle;

import com.talreto.light.android.Chats.ChatContact;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

public class ListenerRegistry {
	
	// properties
	public Map<ChatEventListener,Integer> listeners = new HashMap<ChatEventListener,Integer>();
	
	// methods

	/**
	 * Dispatches event notifications to the ChatEventListener objects
	 * that have registered for the category
	 * @param category - The event category
	 * @param subject - The event subject
	 * @param data - Event data as a Bundle. This bundle is transferred as-is to
	 *                the ChatEventListener objects.
	 * @param c - The ChatContact object associated with the notification.
	 */
	public void dispatch(int category, String subject, Bundle data, ChatContact c){
		try {
			// a copy, so a listener added or removed by onEvent does not end the loop
			for(Map.Entry<ChatEventListener,Integer> entry : new HashMap<ChatEventListener,Integer>(listeners).entrySet()){
				if((entry.getValue() & category) != 0){ // if bitwise op is nonzero
					entry.getKey().onEvent(category, subject, data, c);
				}
			}
		}
		catch(ConcurrentModificationException e){
			e.printStackTrace();
		}
	}

	/**
	 * Removes the specified ChatEventListener from the listener map. This listener
	 * will not receive notifications after it has been removed.
	 * @param listener - The listener to remove.
	 */
	public void removeListener(ChatEventListener listener){
		listeners.remove(listener);
	}

	/**
	 * Registers a new listener for ChatEventListener notifications.
	 * @param listener - The ChatEventListener to notify
	 * @param eventMap - A bit mask of the event categories the listener
	 *                   wants to receive.
	 */
	public void addListener(ChatEventListener listener, int eventMap){
		listeners.put(listener, eventMap);
	}

}
