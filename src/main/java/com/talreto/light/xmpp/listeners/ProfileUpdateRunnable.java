/*
 * Fills PageProfailShow from the delayed message. The property-name list text, e.g.
 * "[Frind_Number12]", becomes "12" in friendNumberView, the message thread becomes selectedJid,
 * the add-friend button is re-enabled and the loading animation stops.
 */
package com.talreto.light.xmpp.listeners;

import com.talreto.light.android.MemberAdapter.profail.PageProfailShow;

class ProfileUpdateRunnable implements Runnable {
    final DelayedPromptRunnable parent;

    ProfileUpdateRunnable(DelayedPromptRunnable promptrunnable) {
        parent = promptrunnable;
    }

    @Override
    public void run() {
        PageProfailShow.friendNumberView.setText(String.valueOf(parent.message.getPropertyNames()).replaceAll("Frind_Number|\\[|\\]", ""));

        PageProfailShow.selectedJid = parent.message.getThread();

        PageProfailShow.addFriendButton.setEnabled(true);
        PageProfailShow.loadingDrawable.stop();
        PageProfailShow.friendNumberView.setCompoundDrawables(null, null, null, null);
    }
}
