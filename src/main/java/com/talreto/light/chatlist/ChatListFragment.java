package com.talreto.light.chatlist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.f;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ActivityChatDetails;
import com.talreto.light.android.Chats.ChatContact;
import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.ChatEventListener;
import com.talreto.light.android.talk.registry.ContactRoster;
import com.talreto.light.android.talk.ContactStore;
import com.talreto.light.android.talk.registry.ListenerRegistry;
import com.talreto.light.android.widget.TimeStamp;
import com.talreto.light.chat.ChatMessage;
import com.talreto.light.chat.ConnectionNotifier;
import com.talreto.light.chat.LabelValue;
import com.talreto.light.chat.StoragePaths;
import com.talreto.light.xmpp.listeners.MucParticipantListener;
import com.talreto.light.chat.roster.RosterContact;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import b.d.a.a.a.a_2;
import b.d.a.a.a.b_2;
import b.d.a.a.a.e.d_2;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatListFragment extends f implements ChatEventListener,
		SwipeRefreshLayout.j {
	/**
	 * Static, so the latest banner built by any instance or task is the one a task's onPostExecute
	 * dismisses.
	 */
	private static b_2 banner ;
	private static MelodyService service;
	private static SharedPreferences prefs;
	CoordinatorLayout coordinatorLayout;
	private ListView listView;
    private String lastJid = "";
    private String pendingRoomJid = "";
	private Contact selectedChat;
	private SwipeRefreshLayout swipeRefresh;
	public static ContactListAdapter adapter;
	
	/**
	 * Shows the chat options sheet for jid. Archive is handled before the null check on jid; the
	 * delete option needs a non-null jid.
	 */
	private void showChatOptions(final String jid, String accountJid,
            String displayName) {

        com.cocosw.bottomsheet.c_2.h alertBuilder = new com.cocosw.bottomsheet.c_2.h(
                e(), R.style.BottomSheet_StyleDialog);
        alertBuilder.b(R.string.Chatoptions);
        alertBuilder.a(R.menu.menu_dialog_chatnew);
        alertBuilder.a(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
               if (which == R.id.archiv) {              
                new ArchiveChatTask(e(), jid, coordinatorLayout).execute();
            } else {
            try {
                if (jid != null) {
                        switch (which) {
                        case R.id.delusers:
                            // Delete order: the contact leaves ContactStore, then the pending item
                            // and contact entries are cleared in the service, then the stored
                            // messages are removed, then the room is left when the jid is a bare
                            // room. Event 4 is dispatched last so registered listeners refresh
                            // their lists.
                            Contact c = ContactStore.findByJid(jid);
                            ContactStore.removeContact(c);
                            service.removePendingItem(getActiveJid(),
                                    jid);
                            service.putContactEntries(getActiveJid(),
                                    jid, new ArrayList<>());
                               
                            Thread th = new Thread() {
                                    public void run() {
                                    
                                      e().runOnUiThread(new Runnable() {
                                         public void run() {
                                  // The message delete is posted to the activity's UI thread from
                                  // a new thread, so it runs only after this click handler has
                                  // returned.
                                  e().getContentResolver().delete(MelodyProvider.messageUri,
                                                    "jid = ?", new String[] { jid });
                                     }
                            });
                            }
                            };
                            th.start();
                            
                            if (jid.contains("conference")
                                    && StringUtils.parseResource(jid) == "") {

                                service.leaveGroupChat(
                                        getActiveJid(), jid);

                            }

                            Bundle b2 = new Bundle();
                            // Event 4 reaches onEvent, which refreshes the adapter on the main
                            // thread.
                            ListenerRegistry.dispatchEvent(
                                    4, "", b2,
                                    null);
                            break;

                        default:
                            break;
                        }
                    

                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            
             }
        }
     });
        alertBuilder.a().show();

    }
	
  /**
   * Turns a chat jid into a file-name part. ArchiveChatTask builds the archive file name with it,
   * and its undo action rebuilds the same name to delete the file, so both calls must keep getting
   * the same result. A plain user jid keeps only its local part, so "alice@host" gives "alice". A
   * null jid throws NullPointerException.
   */
  public static String sanitizeJid(String jid) {
        String finalResult = "";

        if (!jid.contains("conference")) {
            finalResult = jid.split("\\@")[0];
        } else {
            if (jid.contains("conference")
                    && StringUtils.parseResource(jid) == "") {
                finalResult = jid.split("\\@")[0];
            } else {
                String room = jid.replaceAll("@conference.chat.example/",
                        "_");
                finalResult = room;

            }
        }

        return finalResult;

    }	
  
  /**
   * Returns MelodyService.currentJid when it is longer than 3 characters. Otherwise it returns the
   * trimmed jid column of the first row with enabled = '1', or null when no such row exists.
   */
  public static String getActiveJid() {

        if (MelodyService.currentJid.length() >3) {

             
            return MelodyService.currentJid;
        } else {

            Cursor cursor = service.getContentResolver().query(MelodyProvider.accountUri,
                    null, "enabled = '1'", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor
                        .getString(cursor.getColumnIndex("jid"))
                        .trim();

            }

        }

        return null;

    }

	public class LoadChatsTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				service = MelodyService.getInstance();
				// Selects one row per jid, the one with the highest _id, which is the latest
				// stored message of each chat. Rows are ordered by the id column.
				Cursor cursor = e().getContentResolver().query(
						MelodyProvider.messageUri, null,
						"_id IN ("+
						    "SELECT MAX(_id)\n" + 
						    "                 FROM msg\n" + 
						    "                 GROUP BY jid)", null, "id");
				final List<Contact> loaded = new ArrayList<Contact>();
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						String jid = cursor.getString(cursor
								.getColumnIndex("jid"));
						String body = cursor.getString(cursor
								.getColumnIndex("body"));
						String stamp = cursor.getString(cursor
								.getColumnIndex("stamp"));
						int cot=cursor.getInt(cursor.getColumnIndex("cot"));
						String isRecieved = cursor.getString(cursor
								.getColumnIndex("received"));

						// Only jids not yet in ContactStore get a new Contact. An existing entry
						// keeps its name, status message and unread count, so a refresh does not
						// overwrite them with this query's values.
						Contact c = ContactStore.findByJid(jid);
						if (c == null) {
							c = new Contact();
							String name = jid;

							// Jids without "conference" are user chats. Conference jids with no
							// resource are rooms, and those with a resource become chatroom
							// entries.
							if (!jid.contains("conference")) {
								c.kind = Contact.ContactType.user;
								
								name = jid;
							} else {
								if (jid.contains("conference")
										&& StringUtils.parseResource(jid) == "") {
									name = StringUtils.parseName(jid);



									String avatarFilePath = StoragePaths.imageCacheDir
											+ "/"
											+ jid.replace("/", "%");
									new File(avatarFilePath).exists();
									c.kind = Contact.ContactType.room;
								} else {
									name = StringUtils
											.parseResource(jid
													+ "/"
													+ StringUtils
															.parseName(jid));

									c.kind = Contact.ContactType.chatroom;
								}

							}
							c.unreadCount=cot;
							c.jid = jid;
							c.name = name;
							c.statusMessage = body;
							c.sortKey = TimeStamp.parseDate(stamp);

							loaded.add(c);
						}

					} while (cursor.moveToNext());
				}
				cursor.close();

				// The merge into ContactStore is handed to the main thread, where the adapter
				// built on ContactStore.contacts is also refreshed.
				service.runOnMainThread(new Runnable() {
					public void run() {
						for (Contact c : loaded) {
							// contactsByJid guards against duplicates: a jid added by another path
							// between the query and this post is skipped. The list and the map get
							// each new contact together so they stay in step.
							if (!ContactStore.contactsByJid
									.containsKey(c.jid)) {
								ContactStore.contacts
										.add(c);
								ContactStore.contactsByJid
										.put(c.jid, c);
							}
						}
						// The adapter refresh is posted after the merge, so it sees the new
						// contacts.
						service.runOnMainThread(new Runnable() {
							public void run() {
								adapter.notifyDataSetChanged();

							}
						});

					}
				});

			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The null check covers a run before the view has been created.
			if (swipeRefresh != null) {

				swipeRefresh.setRefreshing(false);

			}
		}
	}

	@Override
	public void L() {
		super.L();
	
		// Registers this fragment with ListenerRegistry so dispatched events reach onEvent.
		ListenerRegistry.register(this);

	}

	@Override
	public void N() {
		super.N();
		ListenerRegistry.register(this);

	}

	@Override
	public void O() {
		super.O();
    service.runOnMainThread(new Runnable() {
  @Override
  public void run()
  {
     adapter.notifyDataSetChanged();
     
          }    
  });
		// Posts an adapter refresh, then registers this fragment for event 1230 as the view setup
		// also does.
		ListenerRegistry.registerForEvent(this,
					1230);
	
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
	service= MelodyService.getInstance();	
	// prefs and service are static and set here. ReconnectJoinTask and JoinRoomTask read prefs in
	// their constructors, so this method must run before either task is built.
	prefs= PreferenceManager.getDefaultSharedPreferences(e());	
		 // The adapter wraps ContactStore.contacts, so LoadChatsTask and the delete option change
		 // what it shows by changing that list and then calling notifyDataSetChanged.
		 adapter = new ContactListAdapter(
				ContactStore.contacts,
				e(), true, true);
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.chatsnew, null);

		listView = (ListView) v.findViewById(R.id.users_chats);
		adapter.notifyDataSetChanged();
	    coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.snackbarCoordinatorLayout);
		listView.setCacheColorHint(0xffff1c1a);

		swipeRefresh = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorScheme(R.color.blue, R.color.blue2,
				R.color.blue3, R.color.blue3);
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				selectedChat = (Contact) parent
						.getItemAtPosition(position);
				String jid2 = selectedChat.jid;
				RosterContact c;
				Intent intent;
				// A bare room jid opens directly only when the room is in the account's rejoin
				// infos. Otherwise a banner offers to join it first.
				if (jid2.contains("conference")
						&& StringUtils.parseResource(jid2) == "") {
				    service = MelodyService.getInstance();
                    boolean autoJoin = service.getRejoinInfos(MelodyService.currentJid)
                            .containsKey(jid2);

				    if (!autoJoin) {

                        // Kept so the id 1 action in bannerListener knows which room to join once
                        // the banner is tapped.
                        pendingRoomJid = jid2;
                        banner = b_2.a(e(), new a_2(), 2);
                        if (banner != null){
                        banner.e(R.drawable.icon_msg);
                        banner.f(Color.WHITE);
                        // Id 1 routes a tap on this banner's action to ReconnectJoinTask in
                        // bannerListener.
                        banner.a("good_tag_name", 1, bannerListener);
                        banner.b(a(R.string.join_room));
                        banner.e(R.drawable.ic_undo);
                        banner.f(Color.BLUE);
                        banner.a(a(R.string.nut_join_room));
                        banner.c(2750);
                        banner.d(2);
                        banner.b(d_2.a("F44336"));
                        banner.a(3);
                        banner.k(); }
                    }else{
						c = ContactRoster.getContact(selectedChat.jid);
						intent = new Intent(e(), ActivityChatDetails.class);
						intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, c);
						intent.putExtra("jid", selectedChat.jid);

						a(intent);
						return;
					}
				} else {
					c = ContactRoster
							.getContact(selectedChat.jid);
					intent = new Intent(e(), ActivityChatDetails.class);
					intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, c);
					intent.putExtra("jid", selectedChat.jid);

					a(intent);
					return;
				}

			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				service = MelodyService.getInstance();
				selectedChat = (Contact) parent
						.getItemAtPosition(position);
				showChatOptions(selectedChat.jid,MelodyService.currentJid,selectedChat.name);
				return true;
			}
		});

		listView.setAdapter(adapter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		
		ListenerRegistry.registerForEvent(this,
					1230);

		return v;
	}

	@Override
	public void c() {
		// Each call starts a new LoadChatsTask, and its onPostExecute clears the refresh
		// indicator.
		LoadChatsTask task = new LoadChatsTask();
		task.execute();
	}

	
	@Override
	public void onEvent(int what, String data, Bundle args,
			ChatContact contact) {
		
		Log.e("eventevent111",what+"");
        switch (what) {
      
        // Events 4, 5 and 266 all refresh the list. Each refresh is posted to the main thread so
        // the adapter is only touched there.
        case 4:
    
            service.runOnMainThread(new Runnable() {
        public void run()
        {
	              adapter.notifyDataSetChanged();
		    
	              }
	    	});
            break;

        case 5:

            service.runOnMainThread(new Runnable() {
            public void run()
            {
            adapter.notifyDataSetChanged();

    }
});
            // falls through: this event refreshes the list a second time

        case 266:
            service.runOnMainThread(new Runnable() {
            public void run()
            {
            adapter.notifyDataSetChanged();

    }
});
            break;

       
        default:
            break;
        }
	}

	@Override
	public void e(Bundle outState) {
		super.e(outState);
		b_2.a(outState);
		
	}
	
    /**
     * Banner action ids: 1 joins pendingRoomJid with ReconnectJoinTask, and 2 retries lastJid with
     * JoinRoomTask. 3 reconnects all accounts. 4 stops notifications and the service, finishes the
     * activity and ends the process. Each id must match the one passed when the banner was built.
     */
    private final b_2.c_2 bannerListener = new b_2.c_2() {
        @Override
        public void a(View view, int id) {

            if (id == 1) {
                new ReconnectJoinTask(pendingRoomJid, "").execute();
            } else if (id == 2) {
                new JoinRoomTask(lastJid, "")
                        .execute();
            }else if (id == 3) {
                service.connectAllAccounts();
            }else if (id == 4) {
                // Notifications and the service are stopped before finish and System.exit, because
                // nothing runs after exit.
                ConnectionNotifier.stopNotifications(ChatListFragment.this.e());
                ChatListFragment.this.e().stopService(new Intent(ChatListFragment.this.e(),
                        MelodyService.class));
                ChatListFragment.this.e().finish();
                System.exit(0);
            }

        }
    };
    
    /**
     * Joins the room if the account's connection is connected and authenticated.
     */
  public  class ReconnectJoinTask extends AsyncTask<Void, Void, String> {

        private String nickname = "";
        private String roomJid;
        private String password;

        /**
         * The nickname defaults to the local part of the current jid, "alice@host" giving "alice",
         * unless prefs holds a value under "some_key".
         */
        public ReconnectJoinTask(String roomJid, String password) {

            this.roomJid = roomJid;
            String[] tokens = MelodyService.currentJid.split("\\@");
            this.nickname = prefs.getString(
                    "some_key", tokens[0]);
        }

        @Override
        protected String doInBackground(Void... params) {
            String jid = MelodyService.currentJid;
            XMPPConnection connection = service
                    .getConnection(jid);
            if (connection == null) {
                return null;

            }
            // A connection that is not connected or not authenticated yields the restart message.
            // onPostExecute maps that message to the id 4 restart banner.
            if (!connection.isConnected() || !connection.isAuthenticated()) {

                return a(R.string.Restartthe_program);
            } else {

                // if this room already in map then we remove it for ready join
                // another time

                while (service.getMucRooms(jid).containsKey(
                        roomJid)) {

                    service.getMucRooms(jid).remove(
                            roomJid);

                }

                // ready for join now .
                DiscussionHistory discussionHistory = new DiscussionHistory();
                // Zero stanzas asks the room to send no history on join.
                discussionHistory.setMaxStanzas(0);
                MultiUserChat muc = null;
                
                
                try {
                    muc = new MultiUserChat(connection,
                            roomJid);
                    MucParticipantListener mParticipant = new MucParticipantListener(
                            jid, roomJid);
                    muc.addParticipantStatusListener(mParticipant);
                    // The room is stored before join, so it stays in the map even when the join
                    // fails.
                    service.getMucRooms(jid).put(
                            roomJid, muc);
                    Presence presence = new Presence(Presence.Type.available);
                    String status = prefs.getString(
                            "currentStatus", "");
                    presence.setStatus(status);
                    // The stored currentMode must be the exact name of a Presence.Mode constant.
                    // Any other text makes valueOf throw IllegalArgumentException, which neither
                    // catch here handles.
                    presence.setMode(Presence.Mode.valueOf(prefs.getString(
                            "currentMode",
                            "available")));

                    try {

                        muc.join(nickname, password,
                                discussionHistory, 10000, presence, prefs);

                        // Rejoin info is stored only on the first successful join, so later joins
                        // keep the nickname and password recorded then.
                        if(!service.getRejoinInfos(jid).containsKey(roomJid)){
                            LabelValue lv= new LabelValue(roomJid,nickname,password);
                            service.getRejoinInfos(jid).put(roomJid,lv);
                            
                        }

                    } catch (Exception e) {

                        // Error text is matched by substring in this order, and the first match
                        // wins. Any other message is returned unchanged and shown in the re-enter
                        // banner.
                        if ((e.getLocalizedMessage() != null && e
                                .getLocalizedMessage().contains("400"))) {
                            return a(R.string.Yournameisnotvalidforlogin);
                        } else if ((e.getLocalizedMessage() != null && e
                                .getLocalizedMessage().contains("999"))) {
                            return a(R.string.Thisnameisintheroom);
                        } else if (e.getLocalizedMessage() != null
                                && e.getLocalizedMessage().contains(
                                        "Not connected to")) {

                            return a(R.string.Noconnectioncurrentlyavailable);
                        } else {

                            return e.getLocalizedMessage();
                        }

                    }

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return null;

                }

            }
            return null;

        }

        @Override
        protected void onPreExecute() {

            banner = b_2.a(e(), new a_2(), 3);
            if (banner != null){
            banner.e(R.drawable.icon_msg);
            banner.f(Color.WHITE);
            banner.a(a(R.string.Joiningtheroom));
            banner.c(8500);
            banner.d(2);
            banner.b(d_2.a("9E9E9E"));
            banner.a(4);
            banner.k(); }
        }

        @Override
        protected void onPostExecute(String result) {
            // lastJid is set before the result is handled so the id 2 re-enter action retries this
            // room.
            lastJid = roomJid;
            try {

                if (banner != null) {
                    banner.a();
                }
                // A null result means the join went through, and the chat opens with the account
                // and room jid as extras. A non-null result picks the banner: restart text gives
                // action 4, not-connected text gives action 3, anything else gives action 2.
                if (result != null) {
                    if (result.contains(a(R.string.Restartthe_program))) {
                        if (banner != null){
                        b_2 retryBanner = b_2.a(e(), new a_2(), 2);
                        retryBanner.e(R.drawable.icon_msg);
                        retryBanner.f(Color.WHITE);
                        retryBanner.a("good_tag_name", 4, bannerListener);
                        retryBanner.b(a(R.string.Restart));
                        retryBanner.e(R.drawable.ic_undo);
                        retryBanner.f(Color.BLUE);
                        retryBanner.a(result);
                        retryBanner.c(8500);
                        retryBanner.d(2);
                        retryBanner.b(d_2.a("F44336"));
                        retryBanner.a(3);
                        retryBanner.k(); }
                    } else if (result.contains(a(R.string.notconnectedtotheprogram))) {

                        if (banner != null){
                        b_2 retryBanner = b_2.a(e(), new a_2(), 2);
                        retryBanner.e(R.drawable.icon_msg);
                        retryBanner.f(Color.WHITE);
                        retryBanner.a("good_tag_name", 3, bannerListener);
                        retryBanner.b(a(R.string.Contacttheprogram));
                        retryBanner.e(R.drawable.ic_undo);
                        retryBanner.f(Color.BLUE);
                        retryBanner.a(result);
                        retryBanner.c(8500);
                        retryBanner.d(2);
                        retryBanner.b(d_2.a("F44336"));
                        retryBanner.a(3);
                        retryBanner.k(); }
                    } else {
                       
                        if (banner != null){
                        b_2 retryBanner = b_2.a(e(), new a_2(), 2);
                        retryBanner.e(R.drawable.icon_msg);
                        retryBanner.f(Color.WHITE);
                        retryBanner.a("good_tag_name", 2, bannerListener);
                        retryBanner.b(a(R.string.Re_enter));
                        retryBanner.e(R.drawable.ic_undo);
                        retryBanner.f(Color.BLUE);
                        retryBanner.a(result);
                        retryBanner.c(2750);
                        retryBanner.d(2);
                        retryBanner.b(d_2.a("F44336"));
                        retryBanner.a(3);
                        retryBanner.k();
                        
                        }
                    }

                } else {
                    Intent intent = new Intent(e(),
                            ActivityChatDetails.class);
                    intent.putExtra("account", getActiveJid());
                    intent.putExtra("jid", roomJid);
                    a(intent);

                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }

    }
  /**
   * Leaves the room and joins it again over the account's connection.
   */
  public  class JoinRoomTask extends AsyncTask<Void, Void, String> {

        private String nickname = "";
        private String roomJid;
        private String password;

        public JoinRoomTask(String roomJid, String password) {

            this.roomJid = roomJid;
            String[] tokens = MelodyService.currentJid.split("\\@");
            // The default nickname is the local part plus a dot, so "alice@host" gives "alice.".
            // This differs from the ReconnectJoinTask default.
            nickname = prefs.getString(
                    "some_key", tokens[0] + ".");
            this.password = password;

        }

        @Override
        protected String doInBackground(Void... params) {
            XMPPConnection connection = service.connections
                    .get(MelodyService.currentJid);

            // With no connection the restart message is returned, so onPostExecute shows the id 4
            // restart banner.
            if (connection == null) {

                return a(R.string.Restartthe_program);

            }

            // if this room already in map then we remove it for ready join
            // before remove it we send the leave presence
            Presence iq = new Presence(Presence.Type.unavailable);

            // The unavailable presence goes to the room first, which leaves it before the fresh
            // join below.
            iq.setTo(roomJid);
            connection.sendPacket(iq);

            while (service.getMucRooms(MelodyService.currentJid).containsKey(
                    roomJid)) {

                service.getMucRooms(MelodyService.currentJid).remove(roomJid);

            }

            DiscussionHistory discussionHistory = new DiscussionHistory();
            discussionHistory.setMaxStanzas(0);
            // join!, we create the muc, register some listeners, store it
            // in a map

            MultiUserChat muc = null;
            try {

                muc = new MultiUserChat(connection, roomJid);

                MucParticipantListener mParticipant = new MucParticipantListener(
                        MelodyService.currentJid, roomJid);
                muc.addParticipantStatusListener(mParticipant);

                service.getMucRooms(MelodyService.currentJid)
                        .put(roomJid, muc);
                Presence presence = new Presence(Presence.Type.available);
                String status = prefs.getString(
                        "currentStatus", "");
                presence.setStatus(status);
                presence.setMode(Presence.Mode.valueOf(prefs.getString(
                        "currentMode", "available")));

                try {
                    muc.join(nickname, password, discussionHistory, 10000,
                            presence, prefs);
                    if(!service.getRejoinInfos(MelodyService.currentJid).containsKey(roomJid)){
                        LabelValue lv= new LabelValue(roomJid,nickname,password);
                        service.getRejoinInfos(MelodyService.currentJid).put(roomJid,lv);
                        
                    }
                } catch (Exception e) {

                    // Same substring mapping as in ReconnectJoinTask; keep the two lists in the
                    // same order.
                    if ((e.getLocalizedMessage() != null && e
                            .getLocalizedMessage().contains("400"))) {
                        return a(R.string.Yournameisnotvalidforlogin);
                    } else if ((e.getLocalizedMessage() != null && e
                            .getLocalizedMessage().contains("999"))) {
                        return a(R.string.Thisnameisintheroom);

                    } else if (e.getLocalizedMessage() != null
                            && e.getLocalizedMessage().contains(
                                    "Not connected to")) {

                        return a(R.string.Noconnectioncurrentlyavailable);

                    }

                    else {

                        return e.getLocalizedMessage();

                    }

                }

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPreExecute() {

            banner = b_2.a(e(), new a_2(), 3);
            if (banner != null){
            banner.e(R.drawable.icon_msg);
            banner.f(Color.WHITE);
            banner.a(a(R.string.Joiningtheroom));
            banner.c(8500);
            banner.d(2);
            banner.b(d_2.a("9E9E9E"));
            banner.a(4);
            banner.k(); }
        }

        @Override
        protected void onPostExecute(String result) {
            // Set first so the id 2 re-enter action retries this same room.
            lastJid = roomJid;
            try {

                if (banner != null) {
                    banner.a();
                }
                if (result != null) {
                    if (result.contains(a(R.string.Restartthe_program))) {
                        if (banner != null){
                        b_2 retryBanner = b_2.a(e(), new a_2(), 2);
                        retryBanner.e(R.drawable.icon_msg);
                        retryBanner.f(Color.WHITE);
                        retryBanner.a("good_tag_name", 4, bannerListener);
                        retryBanner.b(a(R.string.Restart));
                        retryBanner.e(R.drawable.ic_undo);
                        retryBanner.f(Color.BLUE);
                        retryBanner.a(result);
                        retryBanner.c(8500);
                        retryBanner.d(2);
                        retryBanner.b(d_2.a("F44336"));
                        retryBanner.a(3);
                        retryBanner.k(); }
                    } else if (result.contains(a(R.string.notconnectedtotheprogram))) {

                        if (banner != null){
                        b_2 retryBanner = b_2.a(e(), new a_2(), 2);
                        retryBanner.e(R.drawable.icon_msg);
                        retryBanner.f(Color.WHITE);
                        retryBanner.a("good_tag_name", 3, bannerListener);
                        retryBanner.b(a(R.string.Contacttheprogram));
                        retryBanner.e(R.drawable.ic_undo);
                        retryBanner.f(Color.BLUE);
                        retryBanner.a(result);
                        retryBanner.c(8500);
                        retryBanner.d(2);
                        retryBanner.b(d_2.a("F44336"));
                        retryBanner.a(3);
                        retryBanner.k(); }
                    }

                    else {
                        if (banner != null){
                        b_2 retryBanner = b_2.a(e(), new a_2(), 2);
                        retryBanner.e(R.drawable.icon_msg);
                        retryBanner.f(Color.WHITE);
                        retryBanner.a("good_tag_name", 2, bannerListener);
                        retryBanner.b(a(R.string.Re_enter));
                        retryBanner.e(R.drawable.ic_undo);
                        retryBanner.f(Color.BLUE);
                        retryBanner.a(result);
                        retryBanner.c(2750);
                        retryBanner.d(2);
                        retryBanner.b(d_2.a("F44336"));
                        retryBanner.a(3);
                        retryBanner.k(); }
                    }

                } else {
                    Intent intef = new Intent(e(),
                            ActivityChatDetails.class);
                    intef.putExtra("account", getActiveJid());
                    intef.putExtra("jid", roomJid);
                    a(intef);

                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }

    }

/**
 * Writes every stored message of one jid, lowest _id first, to a text file in a per-day folder. A
 * null result means the write succeeded.
 */
public static class ArchiveChatTask extends AsyncTask<Void, Void, String> {

    private String jid;
    private Activity activity;
    private CoordinatorLayout anchorLayout;

    public ArchiveChatTask(Activity activity, String jid, CoordinatorLayout coordinatorLayout) {

        this.jid = jid;
        this.activity = activity;
        this.anchorLayout = coordinatorLayout;
    }
    @Override
    protected String doInBackground(Void... params) {

        StringBuffer content = new StringBuffer();

        String selectionvcard = "jid = ?";
        Cursor cursor = activity.getContentResolver().query(MelodyProvider.messageUri,
                null, selectionvcard, new String[] { jid }, "_id");

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String ujid = cursor.getString(cursor
                        .getColumnIndex("jid"));
                String stamp = cursor.getString(cursor
                        .getColumnIndex("stamp"));

                String msg = cursor.getString(cursor
                        .getColumnIndex("body"));

                // Boolean.valueOf counts only "true", in any case, as an own message. Null or any
                // other text counts as received.
                boolean me = Boolean
                        .valueOf(cursor.getString(cursor
                                .getColumnIndex("me")));
                
                Log.e("nnn",msg);

                ChatMessage message = new ChatMessage(getActiveJid(),
                        jid);
                // Own messages get an empty author and a "/me" suffix on the timestamp. Received
                // ones get the sender jid and a bare "/" suffix.
                if (me) {
                    message.setAuthor("");

                    message.setTimestamp(stamp + "/me");

                } else {

                    message.setTimestamp(stamp + "/");
                    message.setAuthor(ujid);
                   
                }
                message.setBody(msg);

                content.append(message.toString());

            } while (cursor.moveToNext());
            cursor.close();

        }
        Date d = new Date();
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(
                "dd_MM/");
        // "dd_MM/" always formats to six characters, so 7 March gives "07_03/" and the folder
        // changes daily.
        String date = dateFormat.format(d).substring(0, 6);

        String dirPath = b.a_2.b
                + date;
        // Example: jid "alice@host" on 7 March gives b.a_2.b + "07_03/alice.txt".
        String fileName = dirPath
                + ChatListFragment.sanitizeJid(jid) + ".txt";
        File folder = new File(dirPath);
        // The mkdirs result is not checked. If the folder cannot be made, the FileWriter below
        // throws IOException.
        folder.mkdirs();

        FileWriter fileWriter;
        try {
            // FileWriter truncates an existing file, so archiving the same chat twice on one day
            // keeps only the latest copy.
            fileWriter = new FileWriter(fileName);
            fileWriter.write(content.toString());
            fileWriter.close();

        } catch (IOException e) {
            // The IOException message becomes the result and is shown as an error toast.
            return e.getLocalizedMessage();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            Snackbar snackbar = Snackbar.a(
            		
            		anchorLayout, R.string.Successfullysupervised, Snackbar.LENGTH_LONG);
            snackbar.a(R.string.cancel_a, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The undo rebuilds the path from the current date, so it only finds
                            // the file on the day the archive was written.
                            Date d = new Date();
                            SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(
                                    "dd_MM/");
                            String date = dateFormat.format(d).substring(0, 6);

                            String dirPath = b.a_2.b
                                    + date;
                            String fileName = dirPath
                                    + ChatListFragment.sanitizeJid(jid)
                                    + ".txt";
                            java.io.File file = new java.io.File(fileName);
                            file.delete();
                        }
                    });

            // set the snackbar background color:
            snackbar.e(Color.YELLOW);

            // set text color of the text in the snackbar:
            TextView tv = (TextView) snackbar.g()
                    .findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);

            snackbar.l();

        } else {
            Toast.makeText(activity, "Error: " + result, Toast.LENGTH_LONG)
                    .show();
        }

    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Toast.makeText(activity, "\u062c\u0627\u0631\u0631\u064a \u0627\u0631\u0634\u0641\u0629 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629: " + jid, Toast.LENGTH_LONG)
                .show();
    }
}

}
