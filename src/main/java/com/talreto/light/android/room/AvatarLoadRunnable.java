/*
 * Shows a room avatar in the task's image view once the lookup is done. It hides the task's
 * progress bar, then has Picasso load either the file at the given path or the group placeholder
 * drawable, resized to 100 by 100 and cut to a circle. LoadAvatarTask.onPostExecute() builds it
 * and calls run() directly, so it runs on the main thread.
 */
package com.talreto.light.android.room;

import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.talreto.light.R;
import com.talreto.light.android.mymenu.CircleTransformation;

import java.io.File;

class AvatarLoadRunnable implements Runnable {
    final RoomsFragment.LoadAvatarTask task;
    final String path;
    AvatarLoadRunnable(RoomsFragment.LoadAvatarTask task,String path) {
        this.task=task;
        this.path =path;
    }
    @Override
    public void run() {

        task.progressBar.setVisibility(View.GONE);


        // An empty path is what LoadAvatarTask returns when no cached file exists, so it gets the
        // placeholder.
        if(path == null || path.isEmpty()){
            try {
                RequestCreator m = Picasso.with(task.context).load(R.drawable.avatar_group);
                m.resize(100,100);

                m.transform(new CircleTransformation());
                m.into(task.avatarView);
            }
            catch (IllegalArgumentException e){
                e.printStackTrace();
            }
            return;
        }

        if(!path.contains("error"))
        {
            try {
                File file = new File(path);
                // Invalidating first drops Picasso's cached copy of this file, so an avatar
                // rewritten under the same path is read again.
                Picasso.with(task.context).invalidate(file);
                RequestCreator m = Picasso.with(task.context).load(file);
                m.resize(100,100);
                m.transform(new CircleTransformation());
                m.into(task.avatarView);

            }
            catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }
        else {
            try {
                RequestCreator m = Picasso.with(task.context).load(R.drawable.avatar_group);
                m.resize(100,100);

                m.transform(new CircleTransformation());
                m.into(task.avatarView);
            }
            catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }

    }
}
