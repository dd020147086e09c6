/*
 * Entry points for showing avatars. loadAvatar and startAvatarDownload start an AvatarLoadThread,
 * which may request a download. loadCachedAvatar and startCachedAvatarLoad start an
 * AvatarCacheThread, which uses memory and disk only. Each thread just posts its task to the UI
 * thread. AvatarDownloadTask fetches a vCard over XMPP, writes its avatar bytes into the image
 * cache directory, records the path on the roster contact, and broadcasts update intents. The
 * display size and the pendingDownloads table are shared with both tasks.
 */
package com.talreto.light.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.roster.Contact;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

public class AvatarLoader {

	/**
	 * Display size in dp that both tasks multiply by screen density.
	 */
	static int widthDp = 52;

	static int heightDp = 52;

	/**
	 * The context is not used; every loader entry point is static.
	 */
	public AvatarLoader(Context context) {
		super();
	}

	/**
	 * Maps an account jid (MelodyService.currentJid) to the jids, in % form, that have already
	 * been requested for download.
	 */
	static Hashtable<String, List<String>> pendingDownloads = new Hashtable<String, List<String>>();
	
	public static void loadAvatar(Activity activity, String jid, ImageView view) {
		// Passing false means a missing avatar falls back to the contact placeholder unless the
		// jid is a conference room.
		startAvatarDownload(activity, jid,view, false);	
	}
	
	public static void startAvatarDownload(Activity activity,String jid, ImageView view, boolean isMucAvatar){
		new AvatarLoadThread(activity, jid, view, isMucAvatar).start();
	}

	public static void loadCachedAvatar(Activity activity, String jid, ImageView view) {
		startCachedAvatarLoad(activity, jid,view, false);	
	}
	
	public static void startCachedAvatarLoad(Activity activity,String jid, ImageView view, boolean isMucAvatar){
		new AvatarCacheThread(activity, jid, view, isMucAvatar).start();
	}
	
		static class AvatarDownloadTask extends AsyncTask<Void, Void, Void> {
			private XMPPConnection connection;
			private String jid;

			public AvatarDownloadTask(XMPPConnection connection, String jid) {
				this.connection = connection;
				this.jid = jid;
			}

			@Override
			protected Void doInBackground(Void... voids) {
				File folder = new File(StoragePaths.imageCacheDir);
				// mkdir creates only the last directory level and does nothing if it already
				// exists.
				folder.mkdir();
				try {
					// skip when an avatar for this jid is already cached
					if (folder.list(new NameContainsFilter(this.jid)).length > 0) {
						return null;
					}

					VCard card = new VCard();
	
					// Loading the vCard is a blocking network round trip, which is why it runs in
					// doInBackground.
					card.load(connection, this.jid);
					byte[] avatar = card.getAvatar();
					// Without an avatar nothing is written, but the broadcasts after the task
					// still go out.
					if (avatar != null) {
							
							FileOutputStream outputStream = new FileOutputStream(StoragePaths.imageCacheDir +
									"/" + this.jid.replace("/", "%"));
							outputStream.write(avatar);
							outputStream.close(); 
							
							// store the avatar path on the contact
							String path = StoragePaths.imageCacheDir + "/" + this.jid.replace("/", "%");
							File file = new File(path);
							if(file.exists()) {
				                Contact c;
				                c = AppRegistry.contactRoster.getContact(jid);
				                // A missing contact is created with the jid turned back into /
				                // form and its type derived from the jid before the path is
				                // stored.
				                if (c == null) {
				                        c = new Contact();
				                        c.jid = this.jid.replace("%", "/");
				                        c.type = this.jid.contains("conference")&& StringUtils.parseResource(this.jid) == "" ?Contact.ContactType.room :this.jid.contains("conference") && StringUtils.parseResource(this.jid) != "" ? Contact.ContactType.chatroom :  Contact.ContactType.user;
				                        c.fileName = this.jid.replace("/", "%");
				                        AppRegistry.contactRoster.addContact(c);                               
				                } else {
				                        c = AppRegistry.contactRoster.getContact(jid);
				                }
				                c.avatarPath = path;
				                AppRegistry.contactRoster.updateContact(c);
							}							
					}
				} catch (Exception ignore) {
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void doNothing){
				// Runs on the UI thread after every background pass, whether or not a file was
				// written, so listeners refresh on each attempt.
				MelodyService.getInstance().sendBroadcast(
						new Intent("com.talreto.light.android.UPDATE"));
				MelodyService.getInstance().sendBroadcast(
						new Intent("com.talreto.light.android.PRESENCE_CHANGED"));
			}
		}
		
		/**
		 * Accepts only the file whose name is the pattern, not a longer name that contains it.
		 */
		private static class NameContainsFilter implements FilenameFilter {
	        private String pattern;

	        public NameContainsFilter(String pattern) {
	            this.pattern = pattern;
	        }

	        @Override
	        public boolean accept(File dir, String name) {
	            return name.equals(pattern);
	        }
	    }
}
