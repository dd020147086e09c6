package com.talreto.light.android.talk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

public class LooperThread extends Thread {
    // the looper handler
    private volatile Handler handler = null;
    // released once the handler is ready
    private CountDownLatch readyLatch = new CountDownLatch(1);
    // constructor
    public LooperThread(String threadName){
        setName(threadName);
        start();
    }
    // a hook to allow customization of messages
    public void onMessage(Message msg){ }
    // push a message into the queue
    public void post(Runnable runnable){
        postDelayed(runnable,0);
    }
    // push a message into the queue with a certain delay
    public void postDelayed(Runnable runnable, long delay){
        try {
            // wait until the looper is ready
            readyLatch.await();
            if (delay<=0) {
                handler.post(runnable);
            } else {
                handler.postDelayed(runnable, delay);
            }
        }
        catch(Exception e){
        }
    }
    @Override
    public void run() {
        Looper.prepare();

        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                onMessage(msg);
            }
        };
        readyLatch.countDown();

        Looper.loop();
    }
}
