/*
 * Shows the conversation list as a pull-to-refresh list built from the shared contact store, and
 * lets the user open a chat, delete or archive it, or join a group room. onCreateView sets the
 * static service and prefs, builds the adapter over AppRegistry.contactStore.contacts, registers
 * for events and runs LoadChatsTask, which adds one contact per stored conversation on the main
 * thread. Tapping a bare room jid that is not in the account's rejoin map shows a banner, and its
 * button starts ReconnectJoinTask. Both join tasks either open ActivityChatDetails or show a retry
 * banner whose button id is handled by bannerListener. A long press opens a bottom sheet for
 * deleting a chat or archiving it to a dated text file with ArchiveChatTask.
 */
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
import android.support.v4.app.Fragment;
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

import com.cocosw.bottomsheet.BottomSheet;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ActivityChatDetails;
import com.talreto.light.android.Chats.ChatContact;
import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.ChatEventListener;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.android.widget.TimeStamp;
import com.talreto.light.chat.ChatMessage;
import com.talreto.light.chat.ConnectionNotifier;
import com.talreto.light.chat.LabelValue;
import com.talreto.light.chat.StoragePaths;
import com.talreto.light.config.ChatArchiveFolder;
import com.talreto.light.xmpp.listeners.MucParticipantListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ui.toast.lib.core.widget.ToastStyle;
import ui.toast.lib.core.widget.ActivityToast;
import ui.toast.lib.core.widget.util.ToastColors;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Listens for app events through AppRegistry.listenerRegistry and for pull-to-refresh gestures;
 * the static fields below are shared by every instance and by the nested tasks, so their values
 * outlive any one view.
 */
public class ChatListFragment extends Fragment implements ChatEventListener,
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Holds the most recently created banner; each join task puts its progress banner here,
	 * dismisses it in onPostExecute and shows a retry banner only while this reference is
	 * non-null.
	 */
	private static ActivityToast banner ;
	/**
	 * Set from MelodyService.getInstance() in onCreateView, in LoadChatsTask and in the click
	 * handlers; it is static so the static getActiveJid and ArchiveChatTask can query through it.
	 */
	private static MelodyService service;
	/**
	 * Set in onCreateView; both join task constructors and doInBackground read nickname, status
	 * and mode from it, so a task built before onCreateView has run would hit a null reference.
	 */
	private static SharedPreferences prefs;
	CoordinatorLayout coordinatorLayout;
	private ListView listView;
    /**
     * Room of the latest join attempt, set in each join task's onPostExecute; banner button id 2
     * runs JoinRoomTask on it, so "re-enter" retries that same room.
     */
    private String lastJid = "";
    /**
     * Room the user tapped while it was missing from the rejoin map; banner button id 1 passes it
     * to ReconnectJoinTask.
     */
    private String pendingRoomJid = "";
	/**
	 * Row last tapped or long-pressed, read back by the click handlers right after they set it.
	 */
	private Contact selectedChat;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Created in onCreateView over the contact store's own list, so adding to
	 * AppRegistry.contactStore.contacts and then calling notifyDataSetChanged on the main thread
	 * is enough to update the rows.
	 */
	public static ContactListAdapter adapter;
	
	/**
	 * Shows a bottom sheet built from menu_dialog_chatnew for the chat jid. The archive item
	 * starts ArchiveChatTask with this fragment's coordinator layout as the Snackbar anchor, and
	 * the delete item removes every trace of the chat.
	 */
	private void showChatOptions(final String jid, String accountJid,
            String displayName) {

        BottomSheet.Builder alertBuilder = new BottomSheet.Builder(
                getActivity(), R.style.BottomSheet_StyleDialog);
        alertBuilder.title(R.string.Chatoptions);
        alertBuilder.sheet(R.menu.menu_dialog_chatnew);
        alertBuilder.listener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
               // Archive is tested before the null check on jid, so it is started for any jid
               // passed in.
               if (which == R.id.archiv) {              
                new ArchiveChatTask(getActivity(), jid, coordinatorLayout).execute();
            } else {
            try {
                if (jid != null) {
                        switch (which) {
                        // Delete works in this order: drop the contact from the store, clear the
                        // service's pending item and stored message list for the active account,
                        // delete the provider rows for the jid, leave the room if jid is a bare
                        // room jid, and finally dispatch code 4.
                        case R.id.delusers:
                            Contact c = AppRegistry.contactStore.find(jid);
                            AppRegistry.contactStore.remove(c);
                            service.removePendingItem(getActiveJid(),
                                    jid);
                            service.putChatMessages(getActiveJid(),
                                    jid, new ArrayList<>());
                               
                            // The worker thread only posts the provider delete back to the UI
                            // thread, so the delete runs after this click handler has returned.
                            Thread th = new Thread() {
                                    public void run() {
                                    
                                      getActivity().runOnUiThread(new Runnable() {
                                         public void run() {
                                  getActivity().getContentResolver().delete(MelodyProvider.messageUri,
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

                            // Event code 4 goes out with an empty bundle and no contact; this
                            // fragment's onEvent answers that code with a main-thread adapter
                            // refresh.
                            Bundle b2 = new Bundle();
                            AppRegistry.listenerRegistry.dispatch(
                                    4, "", b2,
                                    null);
                            break;

                        default:
                            break;
                        }
                    

                }
            } catch (NullPointerException e) {
                // A NullPointerException in any delete step is logged here, and the steps after it
                // are skipped.
                e.printStackTrace();
            }
            
             }
        }
     });
        alertBuilder.build().show();

    }
	
  public static String sanitizeJid(String jid) {
        String finalResult = "";

        if (!jid.contains("conference")) {
            finalResult = jid.split("\\@")[0];
        } else {
            if (jid.contains("conference")
                    && StringUtils.parseResource(jid) == "") {
                finalResult = jid.split("\\@")[0];
            } else {
                // replaceAll takes a regular expression, so each '.' in the pattern matches any
                // character.
                String room = jid.replaceAll("@conference.chat.example/",
                        "_");
                finalResult = room;

            }
        }

        return finalResult;

    }	
  
  /**
   * Returns the account jid to act for. MelodyService.currentJid is used when it is longer than
   * three characters; otherwise the first enabled row of the account provider gives the jid,
   * trimmed. The result is null when there is no such row or the cursor is null.
   */
  public static String getActiveJid() {

        if (MelodyService.currentJid.length() >3) {

             
            return MelodyService.currentJid;
        } else {

            Cursor cursor = service.getContentResolver().query(MelodyProvider.accountUri,
                    null, "enabled = '1'", null, null);
            try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Returning inside the try still runs the finally block, so the cursor is closed
                // on every path.
                return cursor
                        .getString(cursor.getColumnIndex("jid"))
                        .trim();

            }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        return null;

    }

	/**
	 * Loads one list entry per stored conversation in the background and merges them into the
	 * shared contact store on the main thread.
	 */
	public class LoadChatsTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				service = MelodyService.getInstance();
				// The subquery picks MAX(_id) for each jid, so each conversation contributes only
				// its newest stored message row; rows come back ordered by the "id" column.
				Cursor cursor = getActivity().getContentResolver().query(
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

						// Conversations already in the contact store are skipped, so a refresh
						// adds only jids the store does not yet hold.
						Contact c = AppRegistry.contactStore.find(jid);
						if (c == null) {
							c = new Contact();
							String name = jid;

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
							// cot is stored as the unread count and the newest body as the status
							// line; the stamp parsed by TimeStamp becomes the sort key.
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

				// The store is changed only inside this main-thread task, and each jid is checked
				// against contactsByJid before it is added to both the list and the map. This
				// keeps the two in step and stops a jid from being added twice when refreshes
				// overlap.
				service.runOnMainThread(new Runnable() {
					public void run() {
						for (Contact c : loaded) {
							if (!AppRegistry.contactStore.contactsByJid
									.containsKey(c.jid)) {
								AppRegistry.contactStore.contacts
										.add(c);
								AppRegistry.contactStore.contactsByJid
										.put(c.jid, c);
							}
						}
						// The adapter refresh is posted as a further main-thread task, so it runs
						// after the merge loop above has finished.
						service.runOnMainThread(new Runnable() {
							public void run() {
								adapter.notifyDataSetChanged();

							}
						});

					}
				});

			} catch (NullPointerException e) {
				// These catches end the load quietly, for example when getActivity() is null
				// because the fragment is detached; onPostExecute still runs.
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The spinner is stopped on every outcome, and the merge posted earlier may finish
			// after this.
			if (swipeRefresh != null) {

				swipeRefresh.setRefreshing(false);

			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	
		// Unregisters this fragment, so dispatched events no longer reach onEvent.
		AppRegistry.listenerRegistry.removeListener(this);

	}

	/**
	 * Event delivery is paused while the fragment is not visible and restored in onResume with the
	 * same registration value.
	 */
	@Override
	public void onPause() {
		super.onPause();
		AppRegistry.listenerRegistry.removeListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();
    // The list is redrawn on resume so that contacts added to the shared store while paused show
    // up.
    service.runOnMainThread(new Runnable() {
  @Override
  public void run()
  {
     adapter.notifyDataSetChanged();
     
          }    
  });
		AppRegistry.listenerRegistry.addListener(this,
					1230);
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
	// service and prefs are set before anything else because getActiveJid, the join tasks and
	// LoadChatsTask all read these static fields.
	service= MelodyService.getInstance();	
	prefs= PreferenceManager.getDefaultSharedPreferences(getActivity());	
		 // Creating the adapter here replaces the static instance, so the events and tasks that
		 // follow notify the adapter attached to this view.
		 adapter = new ContactListAdapter(
				AppRegistry.contactStore.contacts,
				getActivity(), true, true);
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

				// The row object is the shared Contact itself, taken from the adapter through the
				// parent view.
				selectedChat = (Contact) parent
						.getItemAtPosition(position);
				String jid2 = selectedChat.jid;
				com.talreto.light.roster.Contact c;
				Intent intent;
				// A bare room jid opens directly only when the current account's rejoin map
				// already holds it, which happens after a successful join by either task.
				// Otherwise the jid is kept in pendingRoomJid and a banner offers to join it.
				if (jid2.contains("conference")
						&& StringUtils.parseResource(jid2) == "") {
				    service = MelodyService.getInstance();
                    boolean autoJoin = service.getRejoinInfos(MelodyService.currentJid)
                            .containsKey(jid2);

				    if (!autoJoin) {

                        pendingRoomJid = jid2;
                        banner = ActivityToast.create(getActivity(), new ToastStyle(), 2);
                        if (banner != null){
                        banner.setIconResource(R.drawable.icon_msg);
                        banner.setTextColor(Color.WHITE);
                        // Button id 1 sends the tap to bannerListener, which starts
                        // ReconnectJoinTask for pendingRoomJid.
                        banner.setButton("good_tag_name", 1, bannerListener);
                        banner.setButtonText(getString(R.string.join_room));
                        banner.setIconResource(R.drawable.ic_undo);
                        banner.setTextColor(Color.BLUE);
                        banner.setText(getString(R.string.nut_join_room));
                        banner.setDuration(2750);
                        banner.setFrameType(2);
                        banner.setColor(ToastColors.fromHex("F44336"));
                        banner.setAnimationType(3);
                        banner.show(); }
                    }else{
						// The chat screen gets both the roster contact for the jid and the raw
						// jid, so it has the jid even when the roster lookup finds nothing.
						c = AppRegistry.contactRoster.getContact(selectedChat.jid);
						intent = new Intent(getActivity(), ActivityChatDetails.class);
						intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, c);
						intent.putExtra("jid", selectedChat.jid);

						startActivity(intent);
						return;
					}
				} else {
					c = AppRegistry.contactRoster
							.getContact(selectedChat.jid);
					intent = new Intent(getActivity(), ActivityChatDetails.class);
					intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, c);
					intent.putExtra("jid", selectedChat.jid);

					startActivity(intent);
					return;
				}

			}
		});
		// Returning true consumes the long press, so onItemClick does not also fire for the same
		// touch.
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
		
		AppRegistry.listenerRegistry.addListener(this,
					1230);
		// the stored chats are listed when the tab opens, not only on a pull
		onRefresh();

		return v;
	}

	/**
	 * A new LoadChatsTask is created on each call because an AsyncTask instance can be executed
	 * only once.
	 */
	@Override
	public void onRefresh() {
		LoadChatsTask task = new LoadChatsTask();
		task.execute();
	}

	
	/**
	 * Codes 4, 5 and 266 each post an adapter refresh to the main thread, since events may arrive
	 * on other threads and the adapter must be changed on the main thread; all other codes are
	 * ignored.
	 */
	@Override
	public void onEvent(int what, String data, Bundle args,
			ChatContact contact) {
		
		Log.e("eventevent111",what+"");
        switch (what) {
      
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets ActivityToast record its banners' state in the same bundle as the fragment.
		ActivityToast.onSaveState(outState);
		
	}
	
    /**
     * Handles banner buttons by id: 1 joins pendingRoomJid, 2 rejoins lastJid, 3 asks the service
     * to connect all accounts, and 4 stops notifications and the service, finishes the activity
     * and ends the process. Ids 2 to 4 are set on the retry banners in the join tasks'
     * onPostExecute.
     */
    private final ActivityToast.OnButtonClickListener bannerListener = new ActivityToast.OnButtonClickListener() {
        @Override
        public void onButtonClick(View view, int id) {

            if (id == 1) {
                new ReconnectJoinTask(pendingRoomJid, "").execute();
            } else if (id == 2) {
                new JoinRoomTask(lastJid, "")
                        .execute();
            }else if (id == 3) {
                service.connectAllAccounts();
            }else if (id == 4) {
                ConnectionNotifier.stopNotifications(ChatListFragment.this.getActivity());
                ChatListFragment.this.getActivity().stopService(new Intent(ChatListFragment.this.getActivity(),
                        MelodyService.class));
                ChatListFragment.this.getActivity().finish();
                System.exit(0);
            }

        }
    };
    
    /**
     * Joins the room if the account's connection is connected and authenticated.
     */
  public  class ReconnectJoinTask extends AsyncTask<Void, Void, String> {

        /**
         * Default nickname is the local part of the current account, so "alice@host" gives
         * "alice", unless prefs holds "some_key".
         */
        private String nickname = "";
        private String roomJid;
        private String password;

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
                return getString(R.string.Restartthe_program);

            }
            // A connection that is missing or not fully logged in is reported with the restart
            // text, which onPostExecute matches to show the restart button.
            if (!connection.isConnected() || !connection.isAuthenticated()) {

                return getString(R.string.Restartthe_program);
            } else {

                // if this room already in map then we remove it for ready join
                // another time

                while (service.getMucRooms(jid).containsKey(
                        roomJid)) {

                    // The loop repeats until the map no longer holds the room, so the new
                    // MultiUserChat registered below is the only one under that key.
                    service.getMucRooms(jid).remove(
                            roomJid);

                }

                // ready for join now .
                DiscussionHistory discussionHistory = new DiscussionHistory();
                // Zero stanzas asks the room for no history on join.
                discussionHistory.setMaxStanzas(0);
                MultiUserChat muc = null;
                
                
                try {
                    muc = new MultiUserChat(connection,
                            roomJid);
                    MucParticipantListener mParticipant = new MucParticipantListener(
                            jid, roomJid);
                    muc.addParticipantStatusListener(mParticipant);
                    // The room is stored in the service map before the join call, so it stays
                    // registered even when the join then fails.
                    service.getMucRooms(jid).put(
                            roomJid, muc);
                    Presence presence = new Presence(Presence.Type.available);
                    String status = prefs.getString(
                            "currentStatus", "");
                    presence.setStatus(status);
                    // The mode name comes from prefs and must match a Presence.Mode constant, with
                    // "available" as the default when none is stored.
                    presence.setMode(Presence.Mode.valueOf(prefs.getString(
                            "currentMode",
                            "available")));

                    try {

                        MelodyService.join(muc, nickname, password,
                                discussionHistory, 10000, presence, prefs);

                        // A successful join records the room in the rejoin map if it is absent, so
                        // later taps on this room open the chat directly.
                        if(!service.getRejoinInfos(jid).containsKey(roomJid)){
                            LabelValue lv= new LabelValue(roomJid,nickname,password);
                            service.getRejoinInfos(jid).put(roomJid,lv);
                            
                        }

                    } catch (Exception e) {

                        // Error text is matched by substring in this order, and the first match
                        // wins. Any other message is returned unchanged and shown in the re-enter
                        // banner; an exception with no message is returned as its own text, as
                        // null would open the chat.
                        if ((e.getLocalizedMessage() != null && e
                                .getLocalizedMessage().contains("400"))) {
                            return getString(R.string.Yournameisnotvalidforlogin);
                        } else if ((e.getLocalizedMessage() != null && e
                                .getLocalizedMessage().contains("999"))) {
                            return getString(R.string.Thisnameisintheroom);
                        } else if (e.getLocalizedMessage() != null
                                && e.getLocalizedMessage().contains(
                                        "Not connected to")) {

                            return getString(R.string.notconnectedtotheprogram);
                        } else {

                            return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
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

            // The grey progress banner goes into the static banner field so onPostExecute can
            // dismiss it.
            banner = ActivityToast.create(getActivity(), new ToastStyle(), 3);
            if (banner != null){
            banner.setIconResource(R.drawable.icon_msg);
            banner.setTextColor(Color.WHITE);
            banner.setText(getString(R.string.Joiningtheroom));
            banner.setDuration(8500);
            banner.setFrameType(2);
            banner.setColor(ToastColors.fromHex("9E9E9E"));
            banner.setAnimationType(4);
            banner.show(); }
        }

        @Override
        protected void onPostExecute(String result) {
            // lastJid is set before any branch, so a later "re-enter" button always targets this
            // task's room.
            lastJid = roomJid;
            try {

                if (banner != null) {
                    banner.dismiss();
                }
                if (result != null) {
                    // The result is matched by substring against the localized strings from
                    // doInBackground: restart text gets button 4, the not-connected text gets
                    // button 3, and any other text gets button 2.
                    if (result.contains(getString(R.string.Restartthe_program))) {
                        if (banner != null){
                        ActivityToast retryBanner = ActivityToast.create(getActivity(), new ToastStyle(), 2);
                        retryBanner.setIconResource(R.drawable.icon_msg);
                        retryBanner.setTextColor(Color.WHITE);
                        retryBanner.setButton("good_tag_name", 4, bannerListener);
                        retryBanner.setButtonText(getString(R.string.Restart));
                        retryBanner.setIconResource(R.drawable.ic_undo);
                        retryBanner.setTextColor(Color.BLUE);
                        retryBanner.setText(result);
                        retryBanner.setDuration(8500);
                        retryBanner.setFrameType(2);
                        retryBanner.setColor(ToastColors.fromHex("F44336"));
                        retryBanner.setAnimationType(3);
                        retryBanner.show(); }
                    } else if (result.contains(getString(R.string.notconnectedtotheprogram))) {

                        if (banner != null){
                        ActivityToast retryBanner = ActivityToast.create(getActivity(), new ToastStyle(), 2);
                        retryBanner.setIconResource(R.drawable.icon_msg);
                        retryBanner.setTextColor(Color.WHITE);
                        retryBanner.setButton("good_tag_name", 3, bannerListener);
                        retryBanner.setButtonText(getString(R.string.Contacttheprogram));
                        retryBanner.setIconResource(R.drawable.ic_undo);
                        retryBanner.setTextColor(Color.BLUE);
                        retryBanner.setText(result);
                        retryBanner.setDuration(8500);
                        retryBanner.setFrameType(2);
                        retryBanner.setColor(ToastColors.fromHex("F44336"));
                        retryBanner.setAnimationType(3);
                        retryBanner.show(); }
                    } else {
                       
                        if (banner != null){
                        ActivityToast retryBanner = ActivityToast.create(getActivity(), new ToastStyle(), 2);
                        retryBanner.setIconResource(R.drawable.icon_msg);
                        retryBanner.setTextColor(Color.WHITE);
                        retryBanner.setButton("good_tag_name", 2, bannerListener);
                        retryBanner.setButtonText(getString(R.string.Re_enter));
                        retryBanner.setIconResource(R.drawable.ic_undo);
                        retryBanner.setTextColor(Color.BLUE);
                        retryBanner.setText(result);
                        retryBanner.setDuration(2750);
                        retryBanner.setFrameType(2);
                        retryBanner.setColor(ToastColors.fromHex("F44336"));
                        retryBanner.setAnimationType(3);
                        retryBanner.show();
                        
                        }
                    }

                } else {
                    // A null result opens the room's chat screen with the active account and the
                    // room jid as extras.
                    Intent intent = new Intent(getActivity(),
                            ActivityChatDetails.class);
                    intent.putExtra("account", getActiveJid());
                    intent.putExtra("jid", roomJid);
                    startActivity(intent);

                }

            } catch (NullPointerException e) {
                // A NullPointerException while building banners or the intent is logged, and
                // nothing further is shown.
                e.printStackTrace();
            }

        }

    }
  /**
   * Leaves the room and joins it again over the account's connection.
   */
  public  class JoinRoomTask extends AsyncTask<Void, Void, String> {

        /**
         * Default nickname is the account's local part with a dot appended, so "alice@host" gives
         * "alice.", unless prefs holds "some_key".
         */
        private String nickname = "";
        private String roomJid;
        private String password;

        public JoinRoomTask(String roomJid, String password) {

            this.roomJid = roomJid;
            String[] tokens = MelodyService.currentJid.split("\\@");
            nickname = prefs.getString(
                    "some_key", tokens[0] + ".");
            this.password = password;

        }

        @Override
        protected String doInBackground(Void... params) {
            // The connection is taken straight from the service's connections map; only a missing
            // entry leads to the restart text, as no connected or authenticated check is made
            // here.
            XMPPConnection connection = service.connections
                    .get(MelodyService.currentJid);

            if (connection == null) {

                return getString(R.string.Restartthe_program);

            }

            // if this room already in map then we remove it for ready join
            // before remove it we send the leave presence
            Presence leave = new Presence(Presence.Type.unavailable);

            // An unavailable presence addressed to the room is sent first to leave it, then the
            // room is removed from the service map and joined again from scratch.
            leave.setTo(roomJid);
            connection.sendPacket(leave);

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

                // As in ReconnectJoinTask, the room is stored before the join and added to the
                // rejoin map only after a successful join.
                service.getMucRooms(MelodyService.currentJid)
                        .put(roomJid, muc);
                Presence presence = new Presence(Presence.Type.available);
                String status = prefs.getString(
                        "currentStatus", "");
                presence.setStatus(status);
                presence.setMode(Presence.Mode.valueOf(prefs.getString(
                        "currentMode", "available")));

                try {
                    MelodyService.join(muc, nickname, password, discussionHistory, 10000,
                            presence, prefs);
                    if(!service.getRejoinInfos(MelodyService.currentJid).containsKey(roomJid)){
                        LabelValue lv= new LabelValue(roomJid,nickname,password);
                        service.getRejoinInfos(MelodyService.currentJid).put(roomJid,lv);
                        
                    }
                } catch (Exception e) {

                    // Error text is mapped to the same messages and in the same order as
                    // ReconnectJoinTask, so the retry banners in onPostExecute match them the same
                    // way.
                    if ((e.getLocalizedMessage() != null && e
                            .getLocalizedMessage().contains("400"))) {
                        return getString(R.string.Yournameisnotvalidforlogin);
                    } else if ((e.getLocalizedMessage() != null && e
                            .getLocalizedMessage().contains("999"))) {
                        return getString(R.string.Thisnameisintheroom);

                    } else if (e.getLocalizedMessage() != null
                            && e.getLocalizedMessage().contains(
                                    "Not connected to")) {

                        return getString(R.string.notconnectedtotheprogram);

                    }

                    else {

                        return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();

                    }

                }

            } catch (IllegalStateException e) {
                // An IllegalStateException is logged and falls through to the null return, so
                // onPostExecute opens the chat.
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPreExecute() {

            banner = ActivityToast.create(getActivity(), new ToastStyle(), 3);
            if (banner != null){
            banner.setIconResource(R.drawable.icon_msg);
            banner.setTextColor(Color.WHITE);
            banner.setText(getString(R.string.Joiningtheroom));
            banner.setDuration(8500);
            banner.setFrameType(2);
            banner.setColor(ToastColors.fromHex("9E9E9E"));
            banner.setAnimationType(4);
            banner.show(); }
        }

        @Override
        protected void onPostExecute(String result) {
            // The banner flow below matches ReconnectJoinTask, so a failed rejoin offers the same
            // buttons and button 2 retries this room.
            lastJid = roomJid;
            try {

                if (banner != null) {
                    banner.dismiss();
                }
                if (result != null) {
                    if (result.contains(getString(R.string.Restartthe_program))) {
                        if (banner != null){
                        ActivityToast retryBanner = ActivityToast.create(getActivity(), new ToastStyle(), 2);
                        retryBanner.setIconResource(R.drawable.icon_msg);
                        retryBanner.setTextColor(Color.WHITE);
                        retryBanner.setButton("good_tag_name", 4, bannerListener);
                        retryBanner.setButtonText(getString(R.string.Restart));
                        retryBanner.setIconResource(R.drawable.ic_undo);
                        retryBanner.setTextColor(Color.BLUE);
                        retryBanner.setText(result);
                        retryBanner.setDuration(8500);
                        retryBanner.setFrameType(2);
                        retryBanner.setColor(ToastColors.fromHex("F44336"));
                        retryBanner.setAnimationType(3);
                        retryBanner.show(); }
                    } else if (result.contains(getString(R.string.notconnectedtotheprogram))) {

                        if (banner != null){
                        ActivityToast retryBanner = ActivityToast.create(getActivity(), new ToastStyle(), 2);
                        retryBanner.setIconResource(R.drawable.icon_msg);
                        retryBanner.setTextColor(Color.WHITE);
                        retryBanner.setButton("good_tag_name", 3, bannerListener);
                        retryBanner.setButtonText(getString(R.string.Contacttheprogram));
                        retryBanner.setIconResource(R.drawable.ic_undo);
                        retryBanner.setTextColor(Color.BLUE);
                        retryBanner.setText(result);
                        retryBanner.setDuration(8500);
                        retryBanner.setFrameType(2);
                        retryBanner.setColor(ToastColors.fromHex("F44336"));
                        retryBanner.setAnimationType(3);
                        retryBanner.show(); }
                    }

                    else {
                        if (banner != null){
                        ActivityToast retryBanner = ActivityToast.create(getActivity(), new ToastStyle(), 2);
                        retryBanner.setIconResource(R.drawable.icon_msg);
                        retryBanner.setTextColor(Color.WHITE);
                        retryBanner.setButton("good_tag_name", 2, bannerListener);
                        retryBanner.setButtonText(getString(R.string.Re_enter));
                        retryBanner.setIconResource(R.drawable.ic_undo);
                        retryBanner.setTextColor(Color.BLUE);
                        retryBanner.setText(result);
                        retryBanner.setDuration(2750);
                        retryBanner.setFrameType(2);
                        retryBanner.setColor(ToastColors.fromHex("F44336"));
                        retryBanner.setAnimationType(3);
                        retryBanner.show(); }
                    }

                } else {
                    Intent intef = new Intent(getActivity(),
                            ActivityChatDetails.class);
                    intef.putExtra("account", getActiveJid());
                    intef.putExtra("jid", roomJid);
                    startActivity(intef);

                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }

    }

/**
 * Writes one conversation to a text file named by sanitizeJid under a folder for the current day
 * and month. It is static, so it takes the Activity and the Snackbar anchor explicitly; a null
 * result means the file was written.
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

        String selection = "jid = ?";
        // Rows for the jid are read in _id order, so the file keeps the order in which the
        // messages were stored.
        Cursor cursor = activity.getContentResolver().query(MelodyProvider.messageUri,
                null, selection, new String[] { jid }, "_id");

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String ujid = cursor.getString(cursor
                        .getColumnIndex("jid"));
                String stamp = cursor.getString(cursor
                        .getColumnIndex("stamp"));

                String msg = cursor.getString(cursor
                        .getColumnIndex("body"));

                // Boolean.valueOf is true only for "true" in any case; a null or other value
                // counts as a received message.
                boolean me = Boolean
                        .valueOf(cursor.getString(cursor
                                .getColumnIndex("me")));
                
                Log.e("nnn",msg);

                ChatMessage message = new ChatMessage(getActiveJid(),
                        jid);
                // Own messages get an empty author and a "/me" suffix on the timestamp, while
                // received ones get the jid as author and a bare "/" suffix; the text format
                // itself comes from ChatMessage.toString().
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

        }
        if (cursor != null) {
            cursor.close();
        }
        // "dd_MM/" always formats to six characters, such as "07_03/", so substring(0, 6) keeps
        // the whole folder name including its slash.
        Date d = new Date();
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(
                "dd_MM/");
        String date = dateFormat.format(d).substring(0, 6);

        String dirPath = ChatArchiveFolder.path
                + date;
        // Example: jid "alice@host" on 7 March gives ChatArchiveFolder.path + "07_03/alice.txt".
        String fileName = dirPath
                + ChatListFragment.sanitizeJid(jid) + ".txt";
        File folder = new File(dirPath);
        // mkdirs creates any missing parent folders. With no stored rows the file is still
        // created, just empty, and a second archive on the same day overwrites the earlier file.
        folder.mkdirs();

        try (FileWriter fileWriter = new FileWriter(fileName)) {
            fileWriter.write(content.toString());

        } catch (IOException e) {
            // The IO error text is returned so onPostExecute shows it in a toast instead of the
            // Snackbar.
            return e.getLocalizedMessage();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            Snackbar snackbar = Snackbar.make(
            		
            		anchorLayout, R.string.Successfullysupervised, Snackbar.LENGTH_LONG);
            // The undo action rebuilds the path from the jid and the date at the moment of the
            // tap, then deletes that file.
            snackbar.setAction(R.string.cancel_a, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Date d = new Date();
                            SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(
                                    "dd_MM/");
                            String date = dateFormat.format(d).substring(0, 6);

                            String dirPath = ChatArchiveFolder.path
                                    + date;
                            String fileName = dirPath
                                    + ChatListFragment.sanitizeJid(jid)
                                    + ".txt";
                            java.io.File file = new java.io.File(fileName);
                            file.delete();
                        }
                    });

            // set the colour of the snackbar action text:
            snackbar.setActionTextColor(Color.YELLOW);

            // set text color of the text in the snackbar:
            TextView tv = snackbar.getView()
                    .findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);

            snackbar.show();

        } else {
            Toast.makeText(activity, "Error: " + result, Toast.LENGTH_LONG)
                    .show();
        }

    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows a long toast with a fixed message followed by the jid before the file is written.
        Toast.makeText(activity, "\u062c\u0627\u0631\u0631\u064a \u0627\u0631\u0634\u0641\u0629 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629: " + jid, Toast.LENGTH_LONG)
                .show();
    }
}

}
