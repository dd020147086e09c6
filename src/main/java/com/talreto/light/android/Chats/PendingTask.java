/*
 * A Runnable whose run method returns immediately without doing anything.
 */
package com.talreto.light.android.Chats;

class PendingTask implements Runnable {

    @Override
    public void run() {
    }
}
