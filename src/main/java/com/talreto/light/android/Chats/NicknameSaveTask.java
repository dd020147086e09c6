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

    final NicknameSaveThread this$1;

    NicknameSaveTask(NicknameSaveThread nicknamesavethread)
    {
        super();
        this$1 = nicknamesavethread;
    }

    @Override
    public void run()
    {
        String s;
        s = this$1.listener.text.getText().toString();
        // Empty input or an unchanged nickname returns early: no server call and nothing stored
        // changes.
        if(s.length() <= 0 || s.equals(this$1.listener.currentNickname))
            return;

        try{
            // The server call comes first, so an XMPPException here skips every local update below
            // and the catch restores currentNickname.
            this$1.listener.chat.changeNickname(s);
            ActivityChatDetails.nickname = s;
            ActivityChatDetails.preferences.edit().putString("some_key", s).apply();
            // Only a room that already has rejoin info gets the new value; no entry is created.
            if(this$1.listener.service.getRejoinInfos(this$1.listener.accountJid).containsKey(this$1.listener.roomJid))
                ((LabelValue)this$1.listener.service.getRejoinInfos(this$1.listener.accountJid).get(this$1.listener.roomJid)).setValue(s);
            Entry entry2 = AppRegistry.roomManager.getEntry(this$1.listener.roomJid);
            if(entry2 != null)
                entry2.title = s;
            SharedPreferences sharedpreferences1 = this$1.listener.details.getSharedPreferences("com.MeloDyTalk.chatr", 0);
            Iterator iterator1 = sharedpreferences1.getAll().keySet().iterator();
            // Every stored key containing "nick_"+roomJid triggers a write, but each write goes to
            // exactly "nick_"+roomJid. With no matching key, nothing is written.
            do
            {
                if(!iterator1.hasNext())
                    break;
                String s2 = (String)iterator1.next();
                if(s2.contains((new StringBuilder()).append("nick_").append(this$1.listener.roomJid).toString()))
                {
                    android.content.SharedPreferences.Editor editor1 = sharedpreferences1.edit();
                    editor1.putString((new StringBuilder()).append("nick_").append(this$1.listener.roomJid).toString(), s);
                    editor1.apply();
                }
            } while(true);
        }catch(XMPPException ex){
            // the server refused the change: restore the previous nickname everywhere
            ActivityChatDetails.nickname = this$1.listener.currentNickname;
            ActivityChatDetails.preferences.edit().putString("some_key", this$1.listener.currentNickname).apply();
            Entry entry = AppRegistry.roomManager.getEntry(this$1.listener.roomJid);
            if(entry != null)
                entry.title = this$1.listener.currentNickname;
            if(this$1.listener.service.getRejoinInfos(this$1.listener.accountJid).containsKey(this$1.listener.roomJid))
                ((LabelValue)this$1.listener.service.getRejoinInfos(this$1.listener.accountJid).get(this$1.listener.roomJid)).setValue(this$1.listener.currentNickname);
            // Same key rule as the success path, writing the old nickname back.
            SharedPreferences sharedpreferences = this$1.listener.details.getSharedPreferences("com.MeloDyTalk.chatr", 0);
            Iterator iterator = sharedpreferences.getAll().keySet().iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                String s1 = (String)iterator.next();
                if(s1.contains((new StringBuilder()).append("nick_").append(this$1.listener.roomJid).toString()))
                {
                    android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString((new StringBuilder()).append("nick_").append(this$1.listener.roomJid).toString(), this$1.listener.currentNickname);
                    editor.apply();
                }
            } while(true);
        }
    }
}
