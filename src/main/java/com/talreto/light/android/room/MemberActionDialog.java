/*
 * Shows a menu of moderation actions for one room occupant and carries out the chosen one.
 * showActionMenu reads the current user's own affiliation to decide how many items appear: both
 * voice actions for anyone, membership actions for admins, and owner and admin actions on top of
 * those for owners. The dialog reports the tapped position to onClick, which maps each position to
 * a Smack call or to AdminAffiliations.set.
 */
package com.talreto.light.android.room;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.talreto.light.R;
import com.talreto.light.android.talk.MeloDyTalkApp;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

public class MemberActionDialog implements DialogInterface.OnClickListener {
    private Activity activity;
    private MultiUserChat chat;
    /**
     * Nickname of the occupant the actions target, not the current user's.
     */
    private String nickname;
    private String roomName;

    public MemberActionDialog(Activity a, MultiUserChat chat, String nickname) {
        activity = a;
        this.chat = chat;
        this.nickname = nickname;
        // Kept for occupantJid, which builds the occupant address from it.
        roomName = chat.getRoom();
    }

    public void showActionMenu() {
        // Stays "none" if the lookup throws, for example when the own occupant is not found, which
        // gives the two-item menu.
        String affiliation = "none";
        try {
            affiliation = chat.getOccupant(chat.getRoom() + '/' + chat.getNickname()).getAffiliation();
        } catch(Exception e){
        }
        // These sizes must match the items filled below: 2 for anyone, 4 for admin, 8 for owner.
        int count = 2;
        if (affiliation.equals("owner")) {
            count = 8;
        } else if (affiliation.equals("admin")) {
            count = 4;
        }
        CharSequence[] arr = new CharSequence[count];
        arr[0] = MeloDyTalkApp.getStringRes(R.string.Granttherighttospeak);
        arr[1] = MeloDyTalkApp.getStringRes(R.string.Pulltherighttospeak);
        if (affiliation.equals("owner")) {
            arr[2] = MeloDyTalkApp.getStringRes(R.string.Grantmember);
            arr[3] = MeloDyTalkApp.getStringRes(R.string.Membershipwithdrawal);
            arr[4] = MeloDyTalkApp.getStringRes(R.string.Grantowner);
            arr[5] = MeloDyTalkApp.getStringRes(R.string.PullOnwer);
            arr[6] = MeloDyTalkApp.getStringRes(R.string.Grantadmin);
            arr[7] = MeloDyTalkApp.getStringRes(R.string.Pulladmin);
        } else if (affiliation.equals("admin")) {
            arr[2] = MeloDyTalkApp.getStringRes(R.string.Grantmember);
            arr[3] = MeloDyTalkApp.getStringRes(R.string.Membershipwithdrawal);
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        // The position of each item becomes the which value in onClick, so changing the order here
        // changes which action runs.
        builder.setItems(arr, this);
        builder.create().show();
    }

    // The occupant's real JID, or null when the occupant has left the room.
    private String occupantJid() {
        // The occupant is looked up by the full room/nickname address.
        Occupant occupant = chat.getOccupant(roomName + '/' + nickname);
        return occupant == null ? null : occupant.getJid();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cases 2–7 act on the occupant's real JID. When the occupant has left or that JID is
        // null, the action is skipped without notice.
        String jid;
        try {
            switch (which) {
                case 0:
                    chat.grantVoice(nickname);
                    break;
                case 1:
                    chat.revokeVoice(nickname);
                    break;
                case 2:
                    jid = occupantJid();
                    if (jid != null) {
                        chat.grantMembership(jid);
                    }
                    break;
                case 3:
                    jid = occupantJid();
                    if (jid != null) {
                        chat.revokeMembership(jid);
                    }
                    break;
                case 4:
                    jid = occupantJid();
                    if (jid != null) {
                        // Position 4 sets owner.
                        AdminAffiliations.set(chat, jid, "owner");
                    }
                    break;
                case 5:
                    jid = occupantJid();
                    if (jid != null) {
                        // Positions 5 and 6 both set admin.
                        AdminAffiliations.set(chat, jid, "admin");
                    }
                    break;
                case 6:
                    jid = occupantJid();
                    if (jid != null) {
                        AdminAffiliations.set(chat, jid, "admin");
                    }
                    break;
                case 7:
                    jid = occupantJid();
                    if (jid != null) {
                        // Position 7 sets member.
                        AdminAffiliations.set(chat, jid, "member");
                    }
                    break;
            }
        } catch (XMPPException e) {
            // Only XMPPException is caught; its localized message is shown as a long toast.
            Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

    }
}
