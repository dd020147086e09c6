package com.talreto.light.android.Chats;

class NicknameSaveThread extends Thread
{

    final NicknameSaveClickListener listener;

    NicknameSaveThread(NicknameSaveClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        // The server call runs on this thread, not on the UI thread.
        (new NicknameSaveTask(this)).run();
    }
}
