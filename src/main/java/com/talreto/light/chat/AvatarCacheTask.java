/*
 * Runs on the UI thread to show a contact avatar without any network access. It first looks in the
 * service's in-memory avatar table. Failing that, it decodes the file in
 * StoragePaths.imageCacheDir named by the jid, scaled toward the 52 dp avatar size, caches the
 * bitmap, and records the file path on the roster contact, creating the contact if needed. It then
 * sizes the ImageView and shows either the bitmap or a placeholder.
 */
package com.talreto.light.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ImageUtils;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.roster.Contact;

import java.io.File;
import java.util.Hashtable;

import org.jivesoftware.smack.util.StringUtils;

class AvatarCacheTask implements Runnable {
		
		final AvatarCacheThread thread;
		
		AvatarCacheTask(AvatarCacheThread thread) {
			this.thread = thread;
		}

		@Override
		public void run() {
			MelodyService results =   MelodyService.getInstance();
			Hashtable<String, Bitmap> hash = results.getAvatars();
			// The thumbnail table returned here is not used.
			results.getThumbnails();
			Bitmap bitmap = null;

			// The jid is used unchanged as cache key and file name; % is turned into / only for
			// the roster lookups below.
			if (hash.containsKey(thread.jid)) {
				bitmap = hash.get(thread.jid);
			} else {
				bitmap = null;
				try {
					String path = StoragePaths.imageCacheDir +
							"/" + thread.jid;
					File file = new File(path);
					if(file.exists())
					{
						
						// Pixels equal dp times display density, e.g. 52 dp at density 2.0 gives
						// 104 px.
						int width = (int) (AvatarLoader.widthDp * thread.activity.getResources().getDisplayMetrics().density);
						int height = (int) (AvatarLoader.heightDp * thread.activity.getResources().getDisplayMetrics().density);					
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// A bounds-only decode fills outWidth and outHeight without loading
						// pixels; calculateInSampleSize uses them to pick a subsampling factor for
						// the real decode.
						opts.inJustDecodeBounds = true;
						bitmap = BitmapFactory.decodeFile(path, opts);

						opts.inSampleSize = ImageUtils.calculateInSampleSize(opts, width, height);
						opts.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeFile(path, opts);
						
						// put it into hash
						hash.put(thread.jid, bitmap);
							Contact c; 
							c = AppRegistry.contactRoster.getContact(thread.jid.replace("%", "/"));
							
							if (c == null) {
								c = new Contact();
								c.jid = thread.jid.replace("%", "/");
								c.type = thread.jid.contains("conference")&& StringUtils.parseResource(thread.jid) == "" ?Contact.ContactType.room :thread.jid.contains("conference") && StringUtils.parseResource(thread.jid) != "" ? Contact.ContactType.chatroom :  Contact.ContactType.user;
								c.fileName = thread.jid.replace("/", "%");
								AppRegistry.contactRoster.addContact(c);
							} else {
								c = AppRegistry.contactRoster.getContact(thread.jid.replace("%", "/"));
							}
							// The path is stored, and updateContact called, for both a newly added
							// contact and an existing one.
							c.avatarPath = path;
							AppRegistry.contactRoster.updateContact(c);
					}
				} catch (Exception e) {
					// an already decoded bitmap is still shown
				}
			}
			
			
			if (thread.view != null) {
				
				// Only the width is forced to the avatar size; the height stays as laid out.
				int width = (int) (AvatarLoader.widthDp * thread.activity.getResources().getDisplayMetrics().density);
				ViewGroup.LayoutParams params = thread.view.getLayoutParams();
				params.width = width;
				thread.view.setLayoutParams(params);
				
				if (bitmap != null)
					thread.view.setImageBitmap(bitmap);
				else {
					if (thread.group) {
						// The group placeholder returns before setVisibility, so the view keeps
						// whatever visibility it had.
						thread.view.setImageResource(R.drawable.avatar_group);
						// group avatars leave the visibility unchanged
						return;
					} else
						thread.view.setImageResource(R.drawable.avatar_contact);
				}
				thread.view.setVisibility(View.VISIBLE);
			}
		}
	}
