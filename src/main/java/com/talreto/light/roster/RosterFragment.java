/*
 * Lists the current account's contacts in a RecyclerView whose adapter wraps the shared contact
 * list in AppRegistry.contactRoster, and lets the user open a chat with a contact or add, rename
 * or remove one. onCreateView builds the adapter, registers the fragment for events, wires the
 * edit, remove and click callbacks, and calls onRefresh. After a one-second delay, onRefresh
 * starts RosterLoadTask, which reads roster entries in the background, posts a merge into the
 * shared list and map through service.post, and then refilters the adapter. The add and rename
 * dialogs save the entry through the service, update the local contact and dispatch event 266,
 * which onEvent answers with a refilter. The service, adapter and refresh layout are static, so
 * the static load task and the static dialogs reach them without a fragment instance.
 */
package com.talreto.light.roster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ActivityChatDetails;
import com.talreto.light.android.Chats.ChatContact;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.android.talk.ChatEventListener;
import com.talreto.light.android.talk.MeloDyTalkApp;
import com.talreto.light.chat.ConnectionNotifier;
import com.talreto.light.chat.StoragePaths;
import com.talreto.light.chat.widget.ScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

/**
 * Shows the contact roster and the dialogs to add, rename and remove contacts.
 */
public class RosterFragment extends Fragment implements ChatEventListener,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {



    /**
     * Set in onCreateView and again inside RosterLoadTask.doInBackground. onResume and onEvent use
     * it without a null check, so they depend on onCreateView having run first.
     */
    private static MelodyService service;
    private RecyclerView recyclerView;

    /**
     * Given a visible threshold of 4 in onCreateView.
     */
    private ScrollListener scrollListener;
    /**
     * Replaced on every onCreateView. The load task and onEvent refilter whichever adapter was
     * built last.
     */
    public static RosterAdapter adapter;
    /**
     * Static so that RosterLoadTask can stop the spinner. The task checks it for null because the
     * task may run when no view has been created.
     */
    private static SwipeRefreshLayout refreshLayout;


    /**
     * On the positive button, an empty JID does nothing and the dialog stays open. Otherwise the
     * entry is saved and the local contact is created or updated; prei, when non-empty, prefills
     * the JID field.
     */
    public static void showAddUserDialog(final Activity act, String prei) {

        // A local lookup rather than the static field, so the dialog works even if no
        // RosterFragment view exists yet.
        final MelodyService service = MelodyService.getInstance();
        LayoutInflater inflater = act.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.add_user_dialog, (ViewGroup) act.findViewById(R.id.bookmarks_dialog_linear));

        final EditText userEditText = (EditText) dialogView.findViewById(R.id.userjid);
        // The rename dialog reuses this layout without making this field visible.
        userEditText.setVisibility(View.VISIBLE);

        if (prei != null && prei.length() > 0)
            userEditText.setText(prei);

        final TextView title = (TextView) dialogView.findViewById(R.id.title);
        final EditText nameEditText = (EditText) dialogView.findViewById(R.id.username);


        AlertDialog.Builder dialog = new AlertDialog.Builder(act);
        dialog.setView(dialogView);
        Button dialogPositiveButton = (Button) dialogView.findViewById(R.id.positive_button);
        Button dialogNegativeButton = (Button) dialogView.findViewById(R.id.close_button);
        // Created before the listeners are attached because both buttons close it through this
        // reference.
        final AlertDialog dialog2 = dialog.create();
        //apply xml animation to dialog show
        dialog2.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        title.setText(R.string.add_friend);

        dialogPositiveButton.setOnClickListener(
                new View.OnClickListener(){
                    public void onClick(View v){
                        String name = nameEditText.getText().toString();
                        String jid = userEditText.getText().toString();
                        if (jid.length() > 0) {

                            if (!jid.contains("@"))
                                jid = jid + "@chat.example";

                            // An empty name falls back to the full JID, so the contact never shows
                            // a blank label.
                            if (name.length() <= 0)
                                name = jid;

                            // Closes the dialog before the connection check, so it also closes
                            // when nothing is saved.
                            dialog2.cancel();


                            // jid and name are reassigned above, so they are not effectively
                            // final; these copies let the anonymous Runnable capture them.
                            String finalJid = jid;
                            String finalName = name;
                            // When the service reports no connection, neither the server entry nor
                            // the local contact is touched.
                            if (service.isConnected())
                                service.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        service.saveRosterEntry(MelodyService.currentJid, finalJid, finalName, "");

                                        // An existing contact keeps its current displayName and
                                        // only gets the new presence level, status text and type;
                                        // only a new contact takes finalName.
                                        Contact contactFromJid = AppRegistry.contactRoster.getContact(finalJid);
                                        if ( contactFromJid != null) {
                                            contactFromJid.jid = finalJid;

                                            contactFromJid.presenceLevel = 6;
                                            contactFromJid.statusMessage = MeloDyTalkApp.getStringRes(R.string.Newaddition);
                                            contactFromJid.type = Contact.ContactType.user;

                                            AppRegistry.contactRoster.updateContact(contactFromJid);
                                        }
                                        else {
                                            Contact contact = new Contact();
                                            contact.rosterType = "none";
                                            // A new local contact gets the name given to the
                                            // server entry.
                                            contact.jid = finalJid;
                                            contact.displayName = finalName;
                                            contact.presenceLevel = 6;
                                            contact.type = Contact.ContactType.user;
                                            contact.statusMessage = MeloDyTalkApp.getStringRes(R.string.Newaddition);


                                            AppRegistry.contactRoster.addContact(contact);
                                        }

                                        Bundle bundle = new Bundle();
                                        bundle.putString("jid", finalJid);
                                        // The bundle carries the JID; onEvent handles 266 by
                                        // refiltering the adapter.
                                        AppRegistry.listenerRegistry.dispatch(266, "CONTACT_UPDATED", bundle, null);
                                    }
                                });
                        }
                    }
                });

        dialogNegativeButton.setOnClickListener(
                new View.OnClickListener(){
                    public void onClick(View v){
                        dialog2.cancel();
                    }
                });
        dialog2.show();
    }

    /**
     * Renames a contact. An empty name falls back to the contact's JID, and the save happens only
     * when the given account is connected; the dialog closes either way.
     */
    private static void showEditUserDialog(final Activity act, String account, String contactJid, String name, String prei) {

        final MelodyService service = MelodyService.getInstance();
        final String local_jid = contactJid;

        LayoutInflater inflater = act.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.add_user_dialog, (ViewGroup) act.findViewById(R.id.bookmarks_dialog_linear));
        final EditText nameEditText = (EditText) dialogView.findViewById(R.id.username);
        nameEditText.setText(name);
        final TextView title = (TextView) dialogView.findViewById(R.id.title);
        if (local_jid != null) {
            // The title shows the contact's JID with fixed leading spaces instead of the
            // add-friend string.
            title.setText("          " + local_jid);
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(act);
        dialog.setView(dialogView);
        Button dialogPositiveButton = (Button) dialogView.findViewById(R.id.positive_button);
        Button dialogNegativeButton = (Button) dialogView.findViewById(R.id.close_button);
        final AlertDialog dialog2 = dialog.create();
        //apply xml animation to dialog show
        dialog2.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogPositiveButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        String name = nameEditText.getText().toString();
                        if (name.length() <= 0)
                            name = local_jid;
                        // Checks the connection of the account passed in, whereas the add dialog
                        // checks the service's connection without an account.
                        boolean connected = service.isConnected(account);
                        if (connected){
                            // Saves the entry on the server first; the local contact and the event
                            // dispatch follow only inside this connected branch.
                            MelodyService.getInstance().saveRosterEntry(account, local_jid, name, "");

                            Contact contactFromJid = AppRegistry.contactRoster.getContact(local_jid);
                            contactFromJid.displayName = name;
                            AppRegistry.contactRoster.updateContact(contactFromJid);

                            Bundle bundle = new Bundle();
                            bundle.putString("jid", local_jid);
                            AppRegistry.listenerRegistry.dispatch(266, "CONTACT_UPDATED", bundle, null);
                        }

                        dialog2.cancel();
                    }
                });

        // Runs while the dialog is being built, before either button is pressed.
        ConnectionNotifier.refresh();
        dialogNegativeButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog2.cancel();
                    }
                });
        dialog2.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes the listener registration made in onCreateView and onResume().
        AppRegistry.listenerRegistry.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts a full redraw through the service so that list changes made while the fragment was
        // paused become visible. The listener removed in onPause is registered again below.
        service.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });

        AppRegistry.listenerRegistry.addListener(this, 1230);
    }


    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Must run before onResume, which posts through this static field.
        service = MelodyService.getInstance();
        PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The adapter is built over contactRoster.contactList, the same list the load task appends
        // to.
        adapter = new RosterAdapter(getActivity(), AppRegistry.contactRoster.contactList);
        View rootView = inflater.inflate(R.layout.roster, null);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration itemDecor = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecor);

        // Stored statically, so the last created view's layout is the one the load task stops.
        refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.blue, R.color.blue2, R.color.blue3, R.color.primary_1);
        final ProgressBar progress_bar = (ProgressBar) rootView.findViewById(R.id.secondBar);

        recyclerView.setAdapter(adapter);

        scrollListener = new ScrollListener();
        recyclerView.setOnScrollListener(scrollListener);
        scrollListener.setVisibleThreshold(4);

        // Subscribes with code 1230; onPause removes this registration and onResume adds it again.
        AppRegistry.listenerRegistry.addListener(this, 1230);

        // The edit item opens the rename dialog. The remove item asks the service to drop the
        // server entry, removes the local contact only when it is found and has a JID, and then
        // dispatches 266 with an empty bundle.
        RosterAdapter.OnContactActionListener removeListener = new RosterAdapter.OnContactActionListener() {
            @Override
            public void onContactAction(View v, Contact contact, int menuItem) {
                String account = MelodyService.currentJid;
                switch (menuItem) {
                    case R.id.action_edit:

                        showEditUserDialog(getActivity(), account, contact.jid, contact.displayName, "");
                        break;
                    case R.id.action_remove:
                        // Called before the local lookup, so the server removal is requested even
                        // when no local contact exists.
                        service.removeRosterEntry(account, contact.jid);

                        Contact removingContact = AppRegistry.contactRoster.getContact(contact.jid);
                        if (removingContact != null
                                && removingContact.jid != null)
                            AppRegistry.contactRoster.removeContact(removingContact);

                        ConnectionNotifier.refresh();

                        Bundle b = new Bundle();
                        AppRegistry.listenerRegistry.dispatch(266, "CONTACT_UPDATED", b, null);

                        break;
                    default:
                        break;
                }
            }
        };
        adapter.setOnContactActionListener(removeListener);

        // Passes the whole contact as an extra and its JID under "jid" to the chat details screen.
        RosterAdapter.OnContactClickListener onOpenChatBox = new RosterAdapter.OnContactClickListener() {
            @Override
            public void onContactClick(View v, Contact contact, int pos) {
                Intent intent = new Intent(RosterFragment.this.getActivity(), ActivityChatDetails.class);
                Contact item = contact;
                intent.putExtra(ActivityChatDetails.EXTRA_CONTACT, item);
                intent.putExtra("jid", item.jid);
                startActivity(intent);
            }
        };

        adapter.setOnContactClickListener(onOpenChatBox);
        // the whole roster (offline friends too) is loaded when the tab opens, not only on a pull
        onRefresh();

        return rootView;
    }


    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    }


    /**
     * Static nested task, so it works only through the static service, adapter and refresh layout
     * fields. It does not hold the fragment.
     */
    public static class RosterLoadTask extends AsyncTask<String, Void, Void> {



        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the background step and uses the static service from
            // the last onCreateView.
            AppRegistry.contactRoster.loadUserContacts(service);
        }

        @Override
        protected Void doInBackground(String... strings) {

            // Overwrites the shared static field from the background thread.
            service = MelodyService.getInstance();
            final List<Contact> tmpList = new ArrayList<>();
            // With a null roster nothing is merged, but onPostExecute still stops the spinner and
            // refilters.
            Roster roster = service.getRoster(MelodyService.currentJid);

            if (roster != null) {
                for (RosterEntry rosterEntry : roster.getEntries()) {
                    String user = rosterEntry.getUser();

                    String subscription = service.getSubscription(MelodyService.currentJid, user);
                    Contact contact = new Contact();
                    contact.jid = rosterEntry.getUser();

                    // The avatar path is the cache directory plus the JID with "/" replaced by
                    // "%": "bob@host/phone" maps to imageCacheDir + "/bob@host%phone". The path is
                    // cleared to "" when no such file exists.
                    contact.avatarPath = StoragePaths.imageCacheDir + "/" + rosterEntry.getUser().replace("/", "%");
                    if (!new File(contact.avatarPath).exists()) {
                        contact.avatarPath = "";
                    }
                    Presence presence = service.getPresence(MelodyService.currentJid, contact.jid);
                    contact.subscription = subscription;
                    // Stores the enum constant's name, such as the text of the entry's type, and
                    // not the enum itself.
                    contact.rosterType = rosterEntry.getType().name();
                    contact.displayName = rosterEntry.getName();

                    contact.presenceLevel = service.getPresenceStatus(presence);
                    contact.type = Contact.ContactType.user;
                    contact.statusMessage = service.getStatusText(MelodyService.currentJid, contact.jid);
                    tmpList.add(contact);
                }

                // The merge goes through service.post, and tmpList is not touched again on this
                // thread after the hand-off. A known JID only gets its displayName and rosterType
                // refreshed, so its presence and status stay as they were. A new JID goes into
                // both contactList and contactsByJid, which keeps the two in step. If tmpList
                // holds the same JID twice, the second copy finds the first in the map and only
                // updates it.
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Contact loaded : tmpList) {
                            if (AppRegistry.contactRoster.contactsByJid.containsKey(loaded.jid)) {
                                Contact existing = AppRegistry.contactRoster.contactsByJid.get(loaded.jid);
                                existing.displayName = loaded.displayName;
                                existing.rosterType = loaded.rosterType;
                            } else {
                                AppRegistry.contactRoster.contactList.add(loaded);
                                AppRegistry.contactRoster.contactsByJid.put(loaded.jid, loaded);
                            }
                        }

                        // A failed sort is logged, and the list stays in merge order.
                        try {
                            AppRegistry.contactRoster.sortContacts(false);
                        } catch (ConcurrentModificationException | NullPointerException e) {
                            e.printStackTrace();
                        }

                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread; filtering with an empty query redisplays the
            // list through the adapter's filter.
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            try {
                if (adapter != null)
                    adapter.getFilter().filter("");
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
    }


    /**
     * Events 7 and 32 refilter, reload and then refilter again; 128 reloads and refilters; 266
     * only refilters. Every other code is ignored. Each step is posted through the static service
     * and adapter.
     */
    @Override
    public void onEvent(final int event, String data, Bundle bundle, ChatContact chat) {
        switch (event) {
            case 7:
            case 32:
            case 128:
                if (event == 32 || event == 7)
                    service.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.getFilter().filter("");
                        }
                    });
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        onRefresh();
                    }
                });
                // falls through: these events also refilter the list
            case 266:
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.getFilter().filter("");
                    }
                });
                break;

        }
    }

    /**
     * Called by a swipe, by onCreateView and by onEvent.
     */
    @Override
    public void onRefresh() {

        // new Handler() binds to the looper of the calling thread, and the task starts one second
        // later. The spinner is switched off before the task starts, so the load itself runs with
        // no indicator. Each call starts a separate task; overlapping loads merge by JID, so they
        // update contacts instead of duplicating them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                RosterLoadTask rosterLoadTask = new RosterLoadTask();
                rosterLoadTask.execute();
            }
        }, 1000);

    }


}
