/*
 * A thread whose only work is posting an AvatarCacheTask to the activity's UI thread; its fields
 * carry the request to that task.
 */
package com.talreto.light.chat;

import android.app.Activity;
import android.widget.ImageView;

final class AvatarCacheThread extends Thread {
	final Activity activity;
	
	final String jid;
	
	final ImageView view;
	
	final boolean group;

	AvatarCacheThread(Activity activity, String jid, ImageView view, boolean group) {
		super();
		this.activity = activity;
		this.jid = jid;
		this.view = view;
		this.group = group;
	}

	@Override
	public void run() {
		// The task, including any file decoding, runs on the UI thread, not on this thread.
		this.activity.runOnUiThread(new AvatarCacheTask(this));
	}
}
