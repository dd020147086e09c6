/*
 * Save-button handler for a nickname dialog. It holds everything the save needs: dialog, input
 * field, previous nickname, room chat, service, and account and room JIDs. On click it closes the
 * dialog and starts a NicknameSaveThread, whose NicknameSaveTask reads these fields.
 */
package com.talreto.light.android.Chats;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.talreto.light.android.kmal.MelodyService;

import org.jivesoftware.smackx.muc.MultiUserChat;

class NicknameSaveClickListener
    implements android.view.View.OnClickListener
{

    final ActivityChatDetails details;
    final AlertDialog dialog;
    final EditText text;
    /**
     * Kept so the task can skip an unchanged entry and restore this value if the server refuses.
     */
    final String currentNickname;
    final MultiUserChat chat;
    final MelodyService service;
    final String accountJid;
    final String roomJid;

    NicknameSaveClickListener(ActivityChatDetails details, AlertDialog dialog, EditText text, String currentNickname, MultiUserChat chat, MelodyService service, String accountJid, String roomJid)
    {
        this.details = details;
        this.dialog = dialog;
        this.text = text;
        this.currentNickname = currentNickname;
        this.chat = chat;
        this.service = service;
        this.accountJid = accountJid;
        this.roomJid = roomJid;
    }

    @Override
    public void onClick(View view)
    {
        // The dialog closes before the save starts; the text field is still read afterwards, on
        // the save's own thread.
        dialog.cancel();
        (new NicknameSaveThread(this)).start();
    }
}
