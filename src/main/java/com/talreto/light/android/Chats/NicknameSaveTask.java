/*
 * Changes the room nickname on the server, then copies the new value to several places: the static
 * nickname and preference in ActivityChatDetails, the service's rejoin data, the room manager
 * entry and the per-room nick preference. When changeNickname throws XMPPException, those same
 * places get the previous nickname instead.
 */
package com.talreto.light.android.Chats;

import android.content.SharedPreferences;

import com.talreto.light.android.room.Entry;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.chat.LabelValue;

import java.util.Iterator;

import org.jivesoftware.smack.XMPPException;

/**
 * Applies the nickname typed in the dialog. NicknameSaveThread runs it on its own thread.
 */
class NicknameSaveTask
    implements Runnable
{

    final NicknameSaveThread thread;

    NicknameSaveTask(NicknameSaveThread thread)
    {
        super();
        this.thread = thread;
    }

    @Override
    public void run()
    {
        // Reads the EditText from this worker thread, after the dialog was already cancelled.
        String nickname = thread.listener.text.getText().toString();
        // Empty input or an unchanged nickname ends the task before any server call.
        if(nickname.length() <= 0 || nickname.equals(thread.listener.currentNickname))
            return;

        try{
            // The local updates below run only if this call returns normally.
            thread.listener.chat.changeNickname(nickname);
            ActivityChatDetails.nickname = nickname;
            // Written with apply, so the preference is saved asynchronously.
            ActivityChatDetails.preferences.edit().putString("some_key", nickname).apply();
            // Rejoin data is updated only when the account already has an entry for this room; the
            // map is looked up a second time to fetch it.
            if(thread.listener.service.getRejoinInfos(thread.listener.accountJid).containsKey(thread.listener.roomJid))
                ((LabelValue)thread.listener.service.getRejoinInfos(thread.listener.accountJid).get(thread.listener.roomJid)).setValue(nickname);
            Entry entry2 = AppRegistry.roomManager.getEntry(thread.listener.roomJid);
            if(entry2 != null)
                entry2.title = nickname;
            // Scans every key. Each key containing nick_ plus the room JID triggers a write of
            // exactly that combined key, with its own editor. Nothing is stored when no such key
            // exists yet.
            SharedPreferences sharedpreferences1 = thread.listener.details.getSharedPreferences("com.MeloDyTalk.chatr", 0);
            Iterator iterator1 = sharedpreferences1.getAll().keySet().iterator();
            do
            {
                if(!iterator1.hasNext())
                    break;
                String key = (String)iterator1.next();
                if(key.contains((new StringBuilder()).append("nick_").append(thread.listener.roomJid).toString()))
                {
                    android.content.SharedPreferences.Editor editor1 = sharedpreferences1.edit();
                    editor1.putString((new StringBuilder()).append("nick_").append(thread.listener.roomJid).toString(), nickname);
                    editor1.apply();
                }
            } while(true);
        }catch(XMPPException ex){
            // the server refused the change: restore the previous nickname everywhere
            ActivityChatDetails.nickname = thread.listener.currentNickname;
            // Only XMPPException reaches this restore; any other exception from the calls above
            // ends the thread without restoring.
            ActivityChatDetails.preferences.edit().putString("some_key", thread.listener.currentNickname).apply();
            Entry entry = AppRegistry.roomManager.getEntry(thread.listener.roomJid);
            if(entry != null)
                entry.title = thread.listener.currentNickname;
            if(thread.listener.service.getRejoinInfos(thread.listener.accountJid).containsKey(thread.listener.roomJid))
                ((LabelValue)thread.listener.service.getRejoinInfos(thread.listener.accountJid).get(thread.listener.roomJid)).setValue(thread.listener.currentNickname);
            // Same prefix scan as above, now writing the previous nickname.
            SharedPreferences sharedpreferences = thread.listener.details.getSharedPreferences("com.MeloDyTalk.chatr", 0);
            Iterator iterator = sharedpreferences.getAll().keySet().iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                String key = (String)iterator.next();
                if(key.contains((new StringBuilder()).append("nick_").append(thread.listener.roomJid).toString()))
                {
                    android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString((new StringBuilder()).append("nick_").append(thread.listener.roomJid).toString(), thread.listener.currentNickname);
                    editor.apply();
                }
            } while(true);
        }
    }
}
