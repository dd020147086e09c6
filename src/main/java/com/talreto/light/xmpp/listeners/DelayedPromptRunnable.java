/*
 * Holds a received message and, when its thread text is longer than one character, schedules a
 * ProfileUpdateRunnable 900 ms later on the calling thread's looper.
 */
package com.talreto.light.xmpp.listeners;

import android.os.Handler;

import org.jivesoftware.smack.packet.Message;

class DelayedPromptRunnable implements Runnable {
    Message message;

    DelayedPromptRunnable(MessagePacketListener messagepacketlistener, Message message1) {
        message = message1;
    }

    @Override
    public void run() {
        if(message.getThread() == null || message.getThread().length() <= 1)
            return;
        try {
            (new Handler()).postDelayed(new ProfileUpdateRunnable(this), 900L);
        } catch(NullPointerException nullpointerexception) {
            nullpointerexception.printStackTrace();
        }
    }
}
