/*
 * Runs on the UI thread to show a contact avatar, and can start a download when no cached file
 * exists. Keys and file names use the jid with / replaced by %. The bitmap comes from the
 * service's avatar table, else from the cached file decoded toward 200 dp. If neither exists and
 * the contact is available on the current account, it queues one AvatarDownloadTask per jid per
 * account through AvatarLoader.pendingDownloads. The view then gets the bitmap, or a group or
 * contact placeholder.
 */
package com.talreto.light.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ImageUtils;
import com.talreto.light.android.kmal.MelodyService;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

class AvatarLoadTask implements Runnable {
		
		final AvatarLoadThread thread;
		
		AvatarLoadTask(AvatarLoadThread thread) {
			this.thread = thread;
		}

		@Override
		public void run() {
			MelodyService results =  MelodyService.getInstance();
			Hashtable<String, Bitmap> hash = results.getAvatars();
			Bitmap bitmap = null;
				// Replacing / with % gives a valid file name and matches the key that
				// AvatarDownloadTask writes under.
				if (hash.containsKey(thread.jid.replace("/", "%"))) {
					bitmap = hash.get(thread.jid.replace("/", "%"));
				} else {
					bitmap = null;
				try {
					String path = StoragePaths.imageCacheDir +
							"/" + thread.jid.replace("/", "%");
					File file = new File(path);
					if (!file.exists()) {
						// Downloads are only requested for contacts whose presence is currently
						// available.
						if (results.getPresence(MelodyService.currentJid, thread.jid).isAvailable()) {
							// try to download avatar
							if (AvatarLoader.pendingDownloads.containsKey(MelodyService.currentJid)) {
								List<String> avatars = AvatarLoader.pendingDownloads.get(MelodyService.currentJid);
								// A jid already in this account's list is not requested again,
								// which keeps repeated loads of one row from starting duplicate
								// downloads.
								if (!avatars.contains(thread.jid.replace("/", "%"))) {
									avatars.add(thread.jid.replace("/", "%"));
									// The download runs in the background, so this pass still
									// shows the placeholder; its completion broadcast lets screens
									// reload the avatar.
									new AvatarLoader.AvatarDownloadTask(MelodyService.getInstance().getConnection(MelodyService.currentJid), 
											thread.jid.replace("/", "%")).execute();
								}
								
							} else {
								List<String> avatars = new ArrayList<String>();
								avatars.add(thread.jid.replace("/", "%"));
								AvatarLoader.pendingDownloads.put(MelodyService.currentJid, avatars);
								new AvatarLoader.AvatarDownloadTask(MelodyService.getInstance().getConnection(MelodyService.currentJid), 
										thread.jid.replace("/", "%")).execute();
							}
							
						}
					} else {
							
						// Decoding aims at 200 dp, e.g. 600 px at density 3.0, larger than the 52
						// dp display width set below.
						int width = (int) (200 * thread.activity.getResources().getDisplayMetrics().density);
						int height = (int) (200 * thread.activity.getResources().getDisplayMetrics().density);
						
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						bitmap = BitmapFactory.decodeFile(path, opts);

						opts.inSampleSize = ImageUtils.calculateInSampleSize(opts, width, height);
						opts.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeFile(path, opts);
						
						// put it into hash
						try {
						hash.put(thread.jid.replace("/", "%"), bitmap);
						} catch (Exception ex) {
						}
						
					}
				} catch (Exception ex) {
					// Any failure leaves the bitmap null, so a placeholder is shown.
					bitmap = null;
				}
				}
			
			if (thread.view != null) {
				
				int width = (int) (AvatarLoader.widthDp * thread.activity.getResources().getDisplayMetrics().density);
				
				ViewGroup.LayoutParams params = thread.view.getLayoutParams();
				params.width = width;
				thread.view.setLayoutParams(params);
				
				if (bitmap != null) {					
					thread.view.setImageBitmap(bitmap);
				} else {
					if (thread.group) {
						thread.view.setImageResource(R.drawable.avatar_group);
						// group avatars leave the visibility unchanged
						return;
					} else if (thread.jid.contains("@conference.chat.example") && StringUtils.parseResource(thread.jid).length() < 1) {
						// A conference jid without a resource gets the group placeholder but,
						// unlike the group case above, is made visible.
						thread.view.setImageResource(R.drawable.avatar_group);
					}else{
                        thread.view.setImageResource(R.drawable.avatar_contact);
                    }
				}
				thread.view.setVisibility(View.VISIBLE);
			}
		}
	}
