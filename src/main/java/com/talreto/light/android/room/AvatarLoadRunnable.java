package com.talreto.light.android.room;

import android.view.View;

import b.i.b.t;
import b.i.b.x;

import com.talreto.light.R;
import com.talreto.light.android.mymenu.AvatarTarget;

import java.io.File;

/**
 * Applies a loaded avatar path to a LoadAvatarTask's views.
 */
class AvatarLoadRunnable implements Runnable {
    final RoomsFragment.LoadAvatarTask task;
    final String path;
    AvatarLoadRunnable(RoomsFragment.LoadAvatarTask task,String path) {
        this.task=task;
        this.path =path;
    }
    @Override
    public void run() {

        // Hidden first, so it disappears on every branch below.
        task.progressBar.setVisibility(View.GONE);


        // A null or empty path shows the group placeholder.
        if(path == null || path.isEmpty()){
            try {
                x m = t.a(task.context).a(R.drawable.avatar_group);
                m.a(100,100);

                m.a(new AvatarTarget());
                m.a(task.avatarView);
            }
            catch (IllegalArgumentException e){
                e.printStackTrace();
            }
            return;
        }

        // A path containing "error" anywhere, not just as a whole value, also gets the
        // placeholder.
        if(!path.contains("error"))
        {
            try {
                File file = new File(path);
                t.a(task.context).a(file);
                x m = t.a(task.context).b(file);
                m.a(100,100);
                m.a(new AvatarTarget());
                m.a(task.avatarView);

            }
            catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }
        else {
            try {
                x m = t.a(task.context).a(R.drawable.avatar_group);
                m.a(100,100);

                m.a(new AvatarTarget());
                m.a(task.avatarView);
            }
            catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }

    }
}
