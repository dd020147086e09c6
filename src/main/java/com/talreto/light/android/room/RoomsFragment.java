/*
 * Lists the chat rooms found on the XMPP conference service and lets the user join one.
 * LoadRoomsTask asks service discovery for the rooms, parses each item into an Entry, sorts the
 * entries by the number in detail with the highest first, and installs a new static
 * RoomListAdapter on the list. Tapping a group entry toggles its payload in the service's JID
 * list. Tapping a room already in the rejoin infos opens the chat screen, and other rooms get a
 * dialog to join or to discover visitors. JoinRoomTask and RejoinRoomTask join off the main thread
 * and report failures in a snackbar whose button retries lastJid, and registry events 7, 923 and
 * 924 reload, refresh or join.
 */
package com.talreto.light.android.room;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ui.toast.lib.core.widget.ToastStyle;
import ui.toast.lib.core.widget.ActivityToast;
import ui.toast.lib.core.widget.util.ToastColors;

import com.github.ybq.android.spinkit.sprite.SpriteContainer;
import com.github.ybq.android.spinkit.style.ThreeBounce;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ActivityChatDetails;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.mymenu.CircleTransformation;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.android.talk.ChatEventListener;
import com.talreto.light.android.talk.MeloDyTalkApp;
import com.talreto.light.chat.LabelValue;
import com.talreto.light.chat.StoragePaths;
import com.talreto.light.xmpp.listeners.MucParticipantListener;
import com.talreto.light.roster.Contact;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * The adapter, service and swipe layout live in static fields, so every instance shares them and
 * they survive view recreation. The tasks are inner classes that read and write this fragment's
 * preferences, snackbar and lastJid.
 */
public class RoomsFragment extends android.support.v4.app.Fragment implements ChatEventListener, SwipeRefreshLayout.OnRefreshListener
{

    private View rootView;
    private ListView listView;
    /**
     * Set in onCreateView(). showContactDialog() and the tasks read it, so onCreateView() must have run at least once
     * before any of them are used.
     */
    private static MelodyService melodyService;
    /**
     * Static, so it outlives this fragment's view; onDestroy() clears it, as it holds this screen's
     * activity. onResume() reloads the rooms only while it is still null. Otherwise it just refreshes
     * the adapter it already holds.
     */
    public static RoomListAdapter roomAdapter;
    /**
     * Default shared preferences, which the join tasks read for the nickname, the status and the
     * presence mode.
     */
    private SharedPreferences preferences;
    private List<Entry> entryList;
    /**
     * Static and replaced on every onCreateView(). onRefresh() stops its spinner.
     */
    private static SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the one toast the tasks share. Each task's onPostExecute dismisses it before showing
     * its own, so a result replaces the progress toast.
     */
    private ActivityToast snackbar;
    /**
     * Holds the room targeted by the most recent join attempt, set in onPostExecute of both join
     * tasks, and retryListener rejoins it. It stays empty until a join has finished.
     */
    private String lastJid = "";

    /**
     * Shows a dialog for one room with its title, its avatar and a send-message button. The avatar
     * is set twice: at once from the cache file if it exists, then again by LoadAvatarTask, which
     * also hides the dialog's progress bar when it is done.
     */
    public static void showContactDialog(final Entry model, final Context context){

        final Dialog dialog = new Dialog(context);
        MeloDyTalkApp.clearCache(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_contact_info);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView tv_name = (TextView) dialog.findViewById(R.id.name);
        tv_name.setVisibility(View.GONE);

        TextView tv_address= (TextView) dialog.findViewById(R.id.address);
        tv_address.setText(model.title);

        // The cache file is named by the room key, so a key of "room@host" maps to imageCacheDir +
        // "/room@host". LoadAvatarTask checks the same path.
        String path = StoragePaths.imageCacheDir+"/"+model.key;
        File file = new File(path);

        if(file.exists()){
            try {
                RequestCreator m = Picasso.with(context).load(file);
                m.resize(100,100);
                m.transform(new CircleTransformation());
                m.into((ImageView) dialog.findViewById(R.id.image));
            }
            catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }

        new LoadAvatarTask((ImageView) dialog.findViewById(R.id.image),(ProgressBar) dialog.findViewById(R.id.progresso),model.key, context).execute();

        Button sendMessageButton = (Button) dialog.findViewById(R.id.bt_send_message);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               // A room missing from the current account's rejoin infos has not been joined. The
               // button then closes the dialog and dispatches event 924 with the room's jid, which
               // onEvent() turns into a JoinRoomTask while this fragment is registered.
               if(!melodyService.getRejoinInfos(MelodyService.currentJid).containsKey(model.key)){

                   dialog.cancel();
                   Bundle bundle = new Bundle();
                   bundle.putString("jid",model.key);
                   AppRegistry.listenerRegistry
                           .dispatch(924, "CONTACT_REMOVED", bundle, null);
                   return;
               }

                dialog.cancel();
                // Makes sure the roster holds a contact for the room before the chat screen opens.
                // Here the display name is the full jid, while the join tasks use only the part
                // before the @.
                if ( AppRegistry.contactRoster.getContact(model.key) == null) {
                    Contact newContact = new Contact();
                    newContact.jid = model.key;
                    newContact.type = Contact.ContactType.room;
                    newContact.displayName = newContact.jid;
                    AppRegistry.contactRoster.addContact(newContact);
                }

                Intent in = new Intent(context, ActivityChatDetails.class);
                // The account extra is set only on this path. The list's own click passes the jid
                // and the roster contact instead.
                in.putExtra("account", MelodyService.currentJid);
                in.putExtra("jid", model.key);
                context.startActivity(in);
            }
        });

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    public RoomsFragment() {

        entryList = new ArrayList<>();
    }

    @Override
    public void onDestroyView() {
        try {
            // Refreshes the static adapter once more before the view goes. A NullPointerException
            // from it is printed and ignored.
            if(roomAdapter != null)
                roomAdapter.notifyDataSetChanged();
        }
        catch (NullPointerException ex){
            ex.printStackTrace();
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        roomAdapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppRegistry.listenerRegistry.removeListener(this);
    }

    @Override
    public void onResume(){
        super.onResume();

        try{
            // The catch covers a null melodyService, in which case neither the refresh nor the
            // reload happens.
            melodyService.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(roomAdapter != null){
                        roomAdapter.notifyDataSetChanged();
                    }
                    else {
                        // A null adapter means nothing has loaded since the last onDestroy(), so
                        // the rooms are fetched again. LoadRoomsTask ignores its string argument.
                        new LoadRoomsTask().execute("");
                    }
                }
            });
        }
        catch (NullPointerException ex){
            ex.printStackTrace();
        }

        // onPause() removes this listener and this adds it back, so events are handled only between the
        // two.
        AppRegistry.listenerRegistry.addListener(this, 753);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        melodyService = MelodyService.getInstance();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // onCreateView() registers too, so both onCreateView() and onResume() call addListener for the same fragment.
        AppRegistry.listenerRegistry.addListener(this, 753);

        rootView = inflater
                .inflate(R.layout.page_fragment_group, container, false);

        listView = (ListView) rootView.findViewById(R.id.recyclerView);
        listView.setDividerHeight(0);

        // The layout is replaced on each view creation, and onRefresh() reads the static field, so
        // it always acts on the newest view.
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // On the first creation roomAdapter is still null, so the list stays empty until
        // LoadRoomsTask's onPostExecute attaches an adapter. A static adapter that is still held
        // is shown at once.
        listView.setAdapter(roomAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                try {


                    // A click on a group entry only toggles its selection and never opens a dialog
                    // or the chat.
                    final Entry entry = (Entry) l.getItemAtPosition(position);
                    if(entry.isGroup()){
                        // toggle the room in the selection list
                        if(entry.isSelected()){
                            // Removes every copy of the payload, so a payload added twice is fully
                            // deselected. The adding branch stores ""+payload, which is the
                            // payload's string form.
                            while (melodyService.getJidList().contains(entry.getPayload())){
                                melodyService.getJidList().remove(entry.getPayload());
                            }
                            entry.setSelected(false);
                        }else {
                            melodyService.getJidList().add(""+entry.getPayload());
                            entry.setSelected(true);
                        }

                        // refresh() is posted to the main thread, while
                        // notifyDataSetChanged() below runs at once.
                        melodyService.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                roomAdapter.refresh();
                            }
                        });
                        roomAdapter.notifyDataSetChanged();

                        return;
                    }

                    Animation zoomIn;
                    zoomIn = AnimationUtils
                            .loadAnimation(getActivity(), R.anim.zoom_in_activity);
                    v.startAnimation(zoomIn);

                    // A room missing from the current account's rejoin infos has not been joined,
                    // so it gets the join dialog. A joined room opens the chat directly.
                    if (!melodyService
                            .getRejoinInfos(MelodyService.currentJid).containsKey(entry.key)) {

                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        // Inflate and set the layout for the dialog
                        // Pass null as the parent view because its going in the dialog layout
                        View dialogView = inflater.inflate(R.layout.room_dialog_other, null);
                        dialogBuilder.setView(dialogView);

                        Button joinRoom = (Button) dialogView.findViewById(R.id.positive_button);
                        Button joinCancel = (Button) dialogView.findViewById(R.id.close_button);
                        Button discoverVisitors = (Button) dialogView.findViewById(R.id.positive_buttonx);

                        final AlertDialog dialog = dialogBuilder.create();
                        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                        wmlp.windowAnimations = R.style.DialogAnimation;

                        joinRoom.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                                // entry.subtitle is passed as the room password. It is only stored
                                // in the rejoin info after a successful first join.
                                new JoinRoomTask(entry.key,entry.subtitle).execute();
                            }
                        });

                        discoverVisitors.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // If starting the task throws a RuntimeException, the dialog stays
                                // open and a short toast is shown instead.
                                try {
                                    new DiscoverVisitorsTask(entry).execute();
                                    dialog.cancel();
                                }catch (RuntimeException e){
                                    Toast.makeText(getActivity(), getString(R.string.Roomnotavailable),Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        joinCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                    } else{

                        Intent in = new Intent(getActivity(), ActivityChatDetails.class);
                        in.putExtra("jid", entry.key);
                        final Contact currentChat = AppRegistry.contactRoster.getContact(entry.key);
                        in.putExtra(ActivityChatDetails.EXTRA_CONTACT, currentChat);
                        startActivity(in);
                    }
                }catch (Exception e){
                    return;
                }
            }
        });
        return rootView;
    }

    /**
     * Orders entries by detail parsed as an integer, ascending. LoadRoomsTask fills detail only
     * with integer strings, so Integer.valueOf cannot fail for the entries it builds. Comparing
     * "7" and "12" gives 7 < 12, so "7" sorts first, where plain string order would put "12"
     * first.
     */
    public class RoomNumberComparator implements Comparator<Entry>
    {
        @Override
        public int compare(Entry left, Entry right) {
            return Integer.valueOf(left.detail).compareTo(Integer.valueOf(right.detail));
        }
    }

    /**
     * Called by the listener registry while this fragment is registered. Event 7 reloads the room
     * list, 923 refreshes the adapter, and 924 refreshes it and joins a room.
     */
    @Override
    public void onEvent(int type, String message, Bundle params,
                        com.talreto.light.android.Chats.ChatContact contact) {
        switch (type)
        {
            case 7:
                melodyService.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        new LoadRoomsTask().execute("");
                    }
                });
            case 923:
                try {
                    melodyService.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if(roomAdapter != null){
                                roomAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                catch (NullPointerException ex){
                    ex.printStackTrace();
                }

                break;
            case 924:

                try {
                    melodyService.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if(roomAdapter != null)
                                roomAdapter.notifyDataSetChanged();
                        }
                    });
                }
                catch (NullPointerException ex){
                    ex.printStackTrace();
                }
                // params must carry "jid". showContactDialog() dispatches 924 with exactly that
                // key for a room that has not been joined, and the join here uses an empty
                // password.
                String roomJid = params.getString("jid");
                new JoinRoomTask(roomJid,"").execute();

                break;
        }

    }

    @Override
    public void onRefresh() {
        // Clearing failedIcons lets the adapter try again the avatars that failed before.
        RoomListAdapter.failedIcons.clear();
        new LoadRoomsTask().execute("");
        // The spinner stops at once rather than when the reload ends, because LoadRoomsTask runs
        // asynchronously.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        ActivityToast.onSaveState(savedInstanceState);
    }

    /**
     * Joins a room for the retry button. It ensures a roster contact, checks the connection,
     * replaces any stored MultiUserChat for the room, joins without history and records the rejoin
     * info. doInBackground returns a message to show, or null, after which onPostExecute opens the
     * chat.
     */
    private class RejoinRoomTask extends AsyncTask<Void, Void, String> {
        private String roomJid;
        private String nickname = "";
        private String password;

        public RejoinRoomTask(String roomJid, String password) {
            this.roomJid = roomJid;
            // currentJid must be set, or split throws. The nickname defaults to the account's
            // local part, so "user@host" gives "user", unless the "some_key" preference holds a
            // name.
            String [] jid = MelodyService.currentJid.split("\\@");
            this.nickname = preferences.getString("some_key", jid[0]);
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... params) {

            Contact source = AppRegistry.contactRoster.getContact(roomJid);
            // txt[0] is the room's local part and becomes the display name of a newly added
            // contact. split yields at least one element even when there is no @.
            String [] txt = roomJid.split("\\@");
            if (source == null) {
                Contact newContact = new Contact();
                newContact.jid = roomJid;
                newContact.type = Contact.ContactType.room;
                newContact.displayName = txt[0];
                AppRegistry.contactRoster.addContact(newContact);
            }
            String account = MelodyService.currentJid;
            XMPPConnection mConnection = melodyService.getConnection(account);
            if (mConnection == null) {
                // The returned messages are localized strings. onPostExecute tells them apart only
                // by checking for the restart text.
                return getString(R.string.Noconnectioncurrentlyavailable);
            }
            boolean connected = mConnection.isConnected();
            boolean authenticated = mConnection.isAuthenticated();
            if (!(connected && authenticated)) {
                return getString(R.string.Restartthe_program);
            }

            // Drops any stored MultiUserChat for the room so that the one created below replaces
            // it in the account's room map.
            while (melodyService.getMucRooms(account).containsKey(roomJid)) {
                melodyService.getMucRooms(account).remove(roomJid);
            }

            DiscussionHistory history = new DiscussionHistory();
            // Zero stanzas asks the room to send no earlier messages on joining.
            history.setMaxStanzas(0);

            MultiUserChat muc;
            Presence presence;
            try {
                muc = new MultiUserChat(mConnection, roomJid);
                muc.addParticipantStatusListener(new MucParticipantListener(account,
                        roomJid));
                melodyService.getMucRooms(account).put(roomJid, muc);

                presence = new Presence(Presence.Type.available);
                presence.setStatus(preferences.getString("currentStatus",""));
                // The status and mode come from the saved preferences, with an empty status and
                // "available" as the defaults.
                presence.setMode(Presence.Mode.valueOf(preferences.getString("currentMode","available")));
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                return null;
            }
            try {
                MelodyService.join(muc, nickname, null, history, 10 * 1000, presence,preferences);

                // The rejoin info is written only the first time, so a later join keeps the
                // nickname and password stored then. The list and the contact dialog use its
                // presence to treat the room as joined.
                if (!melodyService.getRejoinInfos(account).containsKey(
                        roomJid)) {
                    LabelValue labelValue = new LabelValue(
                            roomJid, nickname, password);
                    melodyService.getRejoinInfos(account).put(roomJid,
                            labelValue);
                }
                return null;
            } catch (Exception e) {
                try {
                    // The error text is matched by substring. "400" maps to the invalid-name
                    // message, "999" to the name-in-room message and "Not connected to" to the
                    // no-connection message, and any other text is shown as it is.
                    if (e.getLocalizedMessage() != null
                            && e.getLocalizedMessage().contains("400")) {
                        return getString(R.string.Yournameisnotvalidforlogin);
                    }
                    if (e.getLocalizedMessage() != null
                            && e.getLocalizedMessage().contains("999")) {
                        return getString(R.string.Thisnameisintheroom);
                    }
                    if (e.getLocalizedMessage() != null
                            && e.getLocalizedMessage().contains("Not connected to")) {
                        return getString(R.string.Noconnectioncurrentlyavailable);
                    }
                    return e.getLocalizedMessage();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // lastJid is set before anything else, so a later retry targets this room.
                lastJid = roomJid;
                if(snackbar != null)
                    snackbar.dismiss();
                if (result != null) {
                    // The restart case gets an 8500 ms toast with a Restart button, and other
                    // errors get a 2750 ms toast with a Re-enter button. Both buttons call
                    // retryListener.
                    if (result.contains(getString(R.string.Restartthe_program))) {
                        snackbar = ActivityToast.create(getActivity(), new ToastStyle(), 2);
                        snackbar.setIconResource(R.drawable.icon_msg);
                        snackbar.setTextColor(Color.WHITE);
                        snackbar.setButton("good_tag_name", 4, retryListener);
                        snackbar.setButtonText(getString(R.string.Restart));
                        snackbar.setIconResource(R.drawable.ic_undo);
                        snackbar.setTextColor(Color.BLUE);
                        snackbar.setText(result);
                        snackbar.setDuration(8500);
                        snackbar.setFrameType(2);
                        snackbar.setColor(ToastColors.fromHex("F44336"));
                        snackbar.setAnimationType(3);
                        snackbar.show();

                    } else {

                        snackbar = ActivityToast.create(getActivity(), new ToastStyle(), 2);
                        snackbar.setIconResource(R.drawable.icon_msg);
                        snackbar.setTextColor(Color.WHITE);
                        snackbar.setButton("good_tag_name", 8, retryListener);
                        snackbar.setButtonText(getString(R.string.Re_enter));
                        snackbar.setIconResource(R.drawable.ic_undo);
                        snackbar.setTextColor(Color.BLUE);
                        snackbar.setText(result);
                        snackbar.setDuration(2750);
                        snackbar.setFrameType(2);
                        snackbar.setColor(ToastColors.fromHex("F44336"));
                        snackbar.setAnimationType(3);
                        snackbar.show();

                    }
                    return;
                }
                // Reached when doInBackground returned null. The chat screen gets the room jid and
                // its roster contact, which doInBackground added if it was missing.
                Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                intent.putExtra("jid", roomJid);
                final Contact currentChat = AppRegistry.contactRoster.getContact(roomJid);
                intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, currentChat);
                startActivity(intent);
            }    catch (NullPointerException ex){
                    ex.printStackTrace();
                    return;
                }

        }

        @Override
        protected void onPreExecute() {

            try {
                snackbar = ActivityToast.create(getActivity(), new ToastStyle(), 3);
                snackbar.setIconResource(R.drawable.icon_msg);
                snackbar.setTextColor(Color.WHITE);
                snackbar.setText(getString(R.string.Joiningtheroom));
                snackbar.setDuration(8500);
                snackbar.setFrameType(2);
                snackbar.setColor(ToastColors.fromHex("9E9E9E"));
                snackbar.setAnimationType(4);
                snackbar.show();
            }
            catch (NullPointerException ex){
                Toast.makeText(getActivity(), getString(R.string.Joiningtheroom),Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lists the occupants of a room by querying service discovery on the room's address, then
     * shows them in a dialog with a join button. A null result, from no connection or a failed
     * query, gives a "try again later" toast instead.
     */
    private class DiscoverVisitorsTask extends AsyncTask<Void, Void, List<String>> {

        private Entry room;

        public DiscoverVisitorsTask(Entry room) {
            this.room = room;
        }

        @Override
        protected List<String> doInBackground(Void... params) {


            // Fetches the service instance itself rather than reading the static field.
            MelodyService melodyService = MelodyService.getInstance();

            String  roomAddr = room.key;

            XMPPConnection mConnection = melodyService.getConnection(MelodyService.currentJid);
            if (mConnection == null) {
                return null;
            }

            try {
            ServiceDiscoveryManager mServiceDM = ServiceDiscoveryManager
                    .getInstanceFor(mConnection);
            Iterator<DiscoverItems.Item> it = mServiceDM.discoverItems(roomAddr)
                    .getItems();

                List<String> resources = new ArrayList<String>();
                while (it.hasNext()) {
                    DiscoverItems.Item i = it.next();
                    // parseResource keeps the part of each entity id after the slash. Duplicates
                    // are skipped, so two items with the same resource give one row, in order of
                    // first appearance.
                    String resource = StringUtils.parseResource(i.getEntityID());
                    if (!resources.contains(resource)) {
                        resources.add(resource);
                    }
                }

                return resources;
            } catch (XMPPException | IllegalStateException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final List<String> result) {
            try {
                if(snackbar != null)
                    snackbar.dismiss();
                if (result != null) {
                    ArrayAdapter<String> adapter =new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_list_item_1,result);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Get the layout inflater
                    LayoutInflater inflater = getActivity().getLayoutInflater();

                    // Inflate and set the layout for the dialog
                    // Pass null as the parent view because its going in the dialog layout
                    View dialogView = inflater.inflate(R.layout.room_users, null);
                    builder.setView(dialogView);
                    ListView listView = (ListView) dialogView.findViewById(R.id.listisx);
                    listView.setAdapter(adapter);

                    Button joinRoom = (Button) dialogView.findViewById(R.id.joine_button);
                    Button joinCancel = (Button) dialogView.findViewById(R.id.close_button);

                    final AlertDialog dialog = builder.create();
                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                    wmlp.windowAnimations = R.style.DialogAnimation_2;
                    joinRoom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Joins with the room's subtitle as the password, the same as the
                            // first dialog.
                            new JoinRoomTask(room.key,room.subtitle).execute();
                            dialog.cancel();
                        }
                    });

                    joinCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                    return;
                }
                try {
                    // The failure toast uses the same blue as the progress toast it replaces.
                    snackbar = ActivityToast.create(getActivity(), new ToastStyle(), 1);
                    snackbar.setIconResource(R.drawable.icon_msg);
                    snackbar.setTextColor(Color.WHITE);
                    snackbar.setText(getString(R.string.Tryagainlater));
                    snackbar.setDuration(2000);
                    snackbar.setFrameType(2);
                    snackbar.setColor(ToastColors.fromHex("2196F3"));
                    snackbar.setAnimationType(4);
                    snackbar.show();
                }
                catch (NullPointerException ex){
                    Toast.makeText(getActivity(), R.string.Tryagainlater,Toast.LENGTH_LONG).show();
                }
            }    catch (NullPointerException ex){
                ex.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {

            try {
                snackbar = ActivityToast.create(getActivity(), new ToastStyle(), 4);
                snackbar.setIconResource(R.drawable.icon_msg);
                snackbar.setTextColor(Color.WHITE);
                snackbar.setText(getString(R.string.Discoveringvisitors));
                snackbar.setDuration(8500);
                snackbar.setFrameType(2);
                snackbar.setColor(ToastColors.fromHex("2196F3"));
                snackbar.setAnimationType(4);
                snackbar.show();
            }
            catch (NullPointerException ex){
                Toast.makeText(getActivity(), R.string.Discoveringvisitors,Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs the same steps, and returns the same messages, as RejoinRoomTask. It is started from
     * the room dialog, from the visitor list and by event 924.
     */
    private class JoinRoomTask extends AsyncTask<Void, Void, String> {
        private String roomJid;
        private String nickname = "";
        private String password;

        public JoinRoomTask(String roomJid, String password) {
            this.roomJid = roomJid;
            String [] jid = MelodyService.currentJid.split("\\@");
            // The nickname is the "some_key" preference or, failing that, the account's local
            // part. currentJid must be set when the task is built.
            this.nickname = preferences.getString("some_key", jid[0]);
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... params) {

            Contact source = AppRegistry.contactRoster.getContact(roomJid);
            String [] txt = roomJid.split("\\@");
            if (source == null) {
                Contact newContact = new Contact();
                newContact.jid = roomJid;
                newContact.type = Contact.ContactType.room;
                newContact.displayName = txt[0];
                AppRegistry.contactRoster.addContact(newContact);
            }
            String account = MelodyService.currentJid;
            XMPPConnection mConnection = melodyService.getConnection(account);
            if (mConnection == null) {
                return getString(R.string.Noconnectioncurrentlyavailable);
            }
            boolean connected = mConnection.isConnected();
            boolean authenticated = mConnection.isAuthenticated();
            if (!(connected && authenticated)) {
                return getString(R.string.Restartthe_program);
            }

            while (melodyService.getMucRooms(account).containsKey(roomJid)) {
                melodyService.getMucRooms(account).remove(roomJid);
            }

            DiscussionHistory history = new DiscussionHistory();
            history.setMaxStanzas(0);

            MultiUserChat muc;
            Presence presence;
            try {
                muc = new MultiUserChat(mConnection, roomJid);
                muc.addParticipantStatusListener(new MucParticipantListener(account,
                        roomJid));
                melodyService.getMucRooms(account).put(roomJid, muc);

                presence = new Presence(Presence.Type.available);
                presence.setStatus(preferences.getString("currentStatus",""));
                presence.setMode(Presence.Mode.valueOf(preferences.getString("currentMode","available")));
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                return null;
            }
            try {
                // On success the rejoin info is recorded once, which later lets a click on this
                // room open the chat directly instead of the join dialog.
                MelodyService.join(muc, nickname, null, history, 10 * 1000, presence,preferences);

                if (!melodyService.getRejoinInfos(account).containsKey(
                        roomJid)) {
                    LabelValue labelValue = new LabelValue(
                            roomJid, nickname, password);
                    melodyService.getRejoinInfos(account).put(roomJid,
                            labelValue);
                }
                return null;
            } catch (Exception e) {
                try {
                    if (e.getLocalizedMessage() != null
                            && e.getLocalizedMessage().contains("400")) {
                        return getString(R.string.Yournameisnotvalidforlogin);
                    }
                    if (e.getLocalizedMessage() != null
                            && e.getLocalizedMessage().contains("999")) {
                        return getString(R.string.Thisnameisintheroom);
                    }
                    if (e.getLocalizedMessage() != null
                            && e.getLocalizedMessage().contains("Not connected to")) {
                        return getString(R.string.Noconnectioncurrentlyavailable);
                    }
                    return e.getLocalizedMessage();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                // Recorded before the result is examined, so the retry button rejoins this room.
                lastJid = roomJid;
                if(snackbar != null)
                    snackbar.dismiss();
                if (result != null) {
                    if (result.contains(getString(R.string.Restartthe_program))) {
                        snackbar = ActivityToast.create(getActivity(), new ToastStyle(), 2);
                        snackbar.setIconResource(R.drawable.icon_msg);
                        snackbar.setTextColor(Color.WHITE);
                        snackbar.setButton("good_tag_name", 4, retryListener);
                        snackbar.setButtonText(getString(R.string.Restart));
                        snackbar.setIconResource(R.drawable.ic_undo);
                        snackbar.setTextColor(Color.BLUE);
                        snackbar.setText(result);
                        snackbar.setDuration(8500);
                        snackbar.setFrameType(2);
                        snackbar.setColor(ToastColors.fromHex("F44336"));
                        snackbar.setAnimationType(3);
                        snackbar.show();

                    } else {

                        snackbar = ActivityToast.create(getActivity(), new ToastStyle(), 2);
                        snackbar.setIconResource(R.drawable.icon_msg);
                        snackbar.setTextColor(Color.WHITE);
                        snackbar.setButton("good_tag_name", 8, retryListener);
                        snackbar.setButtonText(getString(R.string.Re_enter));
                        snackbar.setIconResource(R.drawable.ic_undo);
                        snackbar.setTextColor(Color.BLUE);
                        snackbar.setText(result);
                        snackbar.setDuration(2750);
                        snackbar.setFrameType(2);
                        snackbar.setColor(ToastColors.fromHex("F44336"));
                        snackbar.setAnimationType(3);
                        snackbar.show();

                    }
                    return;
                }
                // A null result opens the chat screen with the room jid and its roster contact.
                Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                intent.putExtra("jid", roomJid);
                final Contact currentChat = AppRegistry.contactRoster.getContact(roomJid);
                intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, currentChat);
                startActivity(intent);

            }    catch (NullPointerException ex){
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {

            try {
                snackbar = ActivityToast.create(getActivity(), new ToastStyle(), 3);
                snackbar.setIconResource(R.drawable.icon_msg);
                snackbar.setTextColor(Color.WHITE);
                snackbar.setText(getString(R.string.Joiningtheroom));
                snackbar.setDuration(8500);
                snackbar.setFrameType(2);
                snackbar.setColor(ToastColors.fromHex("9E9E9E"));
                snackbar.setAnimationType(4);
                snackbar.show();
            }
            catch (NullPointerException ex){
                Toast.makeText(getActivity(), getString(R.string.Joiningtheroom),Toast.LENGTH_LONG).show();
            }
        }
    }

    // retries the last room the user tried to join
    private final ActivityToast.OnButtonClickListener retryListener = new ActivityToast.OnButtonClickListener() {
        @Override
        public void onButtonClick(View view, int id) {
            // Retries with an empty password, so a rejoin info first written by a retry stores "".
            new RejoinRoomTask(lastJid,"").execute();
        }
    };
    /**
     * Checks off the main thread whether a cached avatar file exists for the jid. It passes that
     * path, or "" when there is none, to AvatarLoadRunnable, which shows the file or the group
     * placeholder. Its view fields are package-visible because AvatarLoadRunnable reads them.
     */
    public static class LoadAvatarTask extends AsyncTask<String, Integer, String> {
        ImageView avatarView;
        Context context;
        ProgressBar progressBar;

        private String jid;
        public LoadAvatarTask(ImageView iv,ProgressBar progressBar,String jid, Context context) {
            this.avatarView = iv;
            this.jid=jid;
            this.progressBar = progressBar;
            this.context = context;
        }



        @Override
        protected String doInBackground(String... args) {
            String path = "";
            // The path is built the same way as in showContactDialog(), as imageCacheDir + "/" +
            // jid.
            if (new File(StoragePaths.imageCacheDir + "/" + jid).exists()) path = StoragePaths.imageCacheDir + "/" + jid;

            return path;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            new AvatarLoadRunnable(this, path).run();

        }

        @Override
        protected void onPreExecute() {
            // The progress bar shows a ThreeBounce animation in the primary colour until
            // AvatarLoadRunnable hides it.
            progressBar.setVisibility(View.VISIBLE);

            SpriteContainer d = new ThreeBounce();
            progressBar.setIndeterminateDrawable(d);
            d.setColor(context.getResources().getColor(R.color.colorPrimaryvioe));
            super.onPreExecute();
        }

    }
    /**
     * Fetches the conference service's rooms, builds one Entry per item and replaces the static
     * adapter. doInBackground always returns null, so the data travels through roomAdapter, and
     * onPostExecute attaches it.
     */
    private class LoadRoomsTask extends AsyncTask<String, Void, List<Entry>> {

        /**
         * Set in onPreExecute only when a connection exists. If it stays null, discoverItems
         * throws, the exception is caught, and the empty DiscoverItems is used, which gives an
         * empty adapter.
         */
        ServiceDiscoveryManager mServiceDM;

        @Override
        protected List<Entry> doInBackground(String... strings) {
            List<Entry> rooms = new ArrayList<>();


            DiscoverItems items = new DiscoverItems();
            try {
                items = mServiceDM.discoverItems("conference.chat.example");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Iterator<DiscoverItems.Item> it = items.getItems();
            try {
                while (it.hasNext()) {
                    DiscoverItems.Item item = it.next();
                    Log.e("RoomsFragment", item.toXML());
                    String entity = item.getEntityID();
                    // jidParts[0], the room's local part, becomes the title.
                    String[] jidParts = entity.split("\\@");
                    String nameStr = item.getName();
                    String name = entity;

                    // The item name is used over the entity id only when it is non-empty.
                    if (nameStr != null && nameStr.length() > 0) {
                        name = nameStr;
                    }

                    // names look like "Room (count)"
                    String[] nameParts = name.split("\\ \\(");
                    Entry entry = new Entry();
                    entry.key = entity;
                    entry.title = jidParts[0];
                    // With the name "Lobby (12)", splitting on " (" gives "Lobby" and "12)", so
                    // the footer is "Lobby" and the note is "12". A name without " (" has one
                    // part, and the note falls back to "0".
                    entry.footer = nameParts[0];
                    try {
                        entry.note = nameParts[1].replaceAll("\\)", "");
                    }
                    catch (ArrayIndexOutOfBoundsException ex){
                        ex.printStackTrace();
                        entry.note = "0";
                    }
                    // Spaces are stripped so the comparator can parse the value, e.g. "1 024"
                    // becomes "1024"; a value that is still no integer gives "0".
                    // The room points travel in the item's node; a stock server sends none, giving 0.
                    try {
                        entry.detail = "" + Integer.parseInt((item.getNode() != null ? item.getNode() : "0").replaceAll(" ",""));
                    }
                    catch (NumberFormatException ex){
                        entry.detail = "0";
                    }
                    rooms.add(entry);
                }

                // Sorting ascending and then reversing puts the highest detail first, so details
                // 5, 40 and 12 end up as 40, 12, 5.
                Collections.sort(rooms,new RoomNumberComparator());
                Collections.reverse(rooms);
                // Assigned only after the loop completes, so an exception in the loop leaves
                // roomAdapter as it was.
                roomAdapter = new RoomListAdapter(getActivity(), rooms, getActivity());
            }catch (ArrayIndexOutOfBoundsException | NullPointerException ex){
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Entry> result) {
            super.onPostExecute(result);
            // Attaches whatever adapter the static field holds, which may be an earlier one if
            // doInBackground failed before replacing it.
            listView.setAdapter(roomAdapter);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The discovery manager is looked up on the main thread, before the background query,
            // for the current account's connection.
            String account = MelodyService.currentJid;
            XMPPConnection mConnection = melodyService.getConnection(account);
            if (mConnection != null) {
                mServiceDM = ServiceDiscoveryManager
                        .getInstanceFor(mConnection);
            }
        }
    }


}
