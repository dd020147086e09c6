package com.talreto.light.android.talk;

import android.os.Bundle;

import com.talreto.light.android.Chats.ChatContact;

public interface ChatEventListener {

	void onEvent(int status, String statusText, Bundle subjects, ChatContact contact);

}
