package com.talreto.light.android.Chats;

class NicknameSaveThread extends Thread
{

    final NicknameSaveClickListener listener;

    NicknameSaveThread(NicknameSaveClickListener nicknamesaveclicklistener)
    {
        listener = nicknamesaveclicklistener;
    }

    @Override
    public void run()
    {
        // This thread only hands the work to the UI thread, so the server call runs there.
        listener.details.runOnUiThread(new NicknameSaveTask(this));
    }
}
