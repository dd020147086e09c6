/*
 * Callback that ListenerRegistry.dispatch invokes for each event category the listener registered
 * for.
 */
package com.talreto.light.android.talk;

import android.os.Bundle;

import com.talreto.light.android.Chats.ChatContact;

public interface ChatEventListener {

	void onEvent(int event, String subject, Bundle data, ChatContact message);

}
