/*
 * Main screen of the chat client. It hosts a three-page pager for the roster, chat list and rooms,
 * an options menu for account, presence and admin actions, and banners for VIP messages and a
 * running radio room. onCreate starts MelodyService and builds the views. onResume registers this
 * screen as a chat event listener and creates its broadcast receivers, and onPause removes them
 * again, so the two calls must stay paired. Static view fields let the static helpers
 * showDisconnected, showProgress and updateStatusIcon be called from outside the activity; each
 * one does nothing until onCreate and the menu have set those fields. LoadRoomTask joins a group
 * chat room in the background and reports failures through toasts whose buttons go to
 * toastButtonListener.
 */
package com.talreto.light.android.kmal;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import badge.util.core.BadgeCounter;
import com.appeaser.sublimenavigationviewlibrary.SublimeMenu;
import com.mursaat.extendedtextview.AnimatedGradientTextView;
import com.talreto.light.R;
import com.talreto.light.android.Chats.ActivityChatDetails;
import com.talreto.light.android.Chats.ChatContact;
import com.talreto.light.android.MemberAdapter.SerashUser.SerashUsers;
import com.talreto.light.android.MemberAdapter.profail.ProfailActivitynew;
import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.android.room.RoomsFragment;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.android.talk.ChatEventListener;
import com.talreto.light.android.talk.MeloDyTalkApp;
import com.talreto.light.chat.ConnectionNotifier;
import com.talreto.light.chat.CrashHandler;
import com.talreto.light.chat.LabelValue;
import com.talreto.light.chat.StoragePaths;
import com.talreto.light.xmpp.listeners.MucParticipantListener;
import com.talreto.light.roster.RosterFragment;
import com.talreto.light.chatlist.ChatListFragment;
import com.talreto.light.chatlist.Contact;
import com.talreto.light.chatlist.ContactListAdapter;
import ui.toast.lib.core.widget.ActivityToast;
import ui.toast.lib.core.widget.ToastStyle;
import ui.toast.lib.core.widget.util.ToastColors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Implements ChatEventListener so that AppRegistry.listenerRegistry can deliver events to onEvent
 * between onResume, which adds this screen with an event mask, and onPause, which removes it.
 */
public class MainActivity extends AppCompatActivity implements
        ChatEventListener {
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * The "joining" toast from the latest LoadRoomTask. onPreExecute creates it and onPostExecute
     * dismisses it, so if two joins overlap, only the newer toast is tracked.
     */
    private ActivityToast joinToast;
    /**
     * Set by LoadRoomTask.onPostExecute to the room it just tried, whether the join failed or not.
     * The nickname dialog behind toast button 2 rejoins this room.
     */
    private String lastRoomJid = "";
    private String selectedRoomJid = "";
    /**
     * Every receiver is recreated on each onResume and unregistered in onPause, so these fields
     * always hold the instances from the latest resume.
     */
    private BroadcastReceiver errorReceiver;
    private BroadcastReceiver connectionClosedReceiver;
    private BroadcastReceiver incomingCallReceiver;
    /**
     * Presence mode name, reloaded from default preferences by onCreateOptionsMenu and
     * updateStatusIcon. Only the five standard Presence mode names switch the status icon to
     * online.
     */
    private static String currentMode;
    /**
     * Singleton from MelodyService.getInstance(). It is fetched again in onResume and in
     * updateReceiver, so a newer instance replaces the one taken in onCreate.
     */
    private MelodyService service;
    private SharedPreferences preferences;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Status icon of the toolbar menu. It is static so the static helpers can change the icon, and
     * it stays null until onCreateOptionsMenu runs, which those helpers check.
     */
    private static MenuItem statusItem;
    private BroadcastReceiver updateReceiver;
    /**
     * Two copies of the radio banner text. They slide side by side, so one fills the gap the other
     * leaves, and the text appears to loop.
     */
    private believe.cht.fadeintextview.TextView radioTitle, radioTitleNext;
    /**
     * These static views are assigned in onCreate. Until then, showDisconnected, showProgress and
     * updateStatusIcon return without doing anything because progressBar is null.
     */
    private static CoordinatorLayout snackbarLayout;
    private static Toolbar mainToolbar;
    private static ProgressBar progressBar;
    private static LinearLayout radioBar;
    /**
     * When true, the back button hides ContactListAdapter.overlay and clears this flag instead of
     * leaving the screen.
     */
    public static boolean overlayVisible;
    /**
     * Label of the second tab's custom view. setupTabs and updateReceiver rewrite it with the
     * unread count appended.
     */
    TextView chatsTabTitle;
    private WebView vipWebView;
    private com.mursaat.extendedtextview.AnimatedGradientTextView vipLabel;
    /**
     * The ticker runs from 1 to 0 and moves two texts vertically. The radio animator runs from 0
     * to 1 and moves two texts horizontally. Both loop forever.
     */
    final ValueAnimator tickerAnimator = ValueAnimator.ofFloat(1.0f, 0);
    final ValueAnimator radioAnimator = ValueAnimator.ofFloat(0, 1.0f);
    private ActionBar actionBar;
    /**
     * Created on first use by showVipMessage, reused after that, and released in onDestroy.
     */
    MediaPlayer mediaPlayer;
    /**
     * Handles button taps on the join-error toasts. LoadRoomTask.onPostExecute attaches id 3 to
     * the not-connected error and id 2 to every other join error.
     */
    private final ActivityToast.OnButtonClickListener toastButtonListener = new ActivityToast.OnButtonClickListener() {
        @Override
        public void onButtonClick(View view, int id) {
            // Button 1 rejoins selectedRoomJid. The nickname defaults to the local part of the
            // current account from shortName, and the password defaults to empty, unless the
            // private preferences file holds saved values for that room.
            if (id == 1) {
                SharedPreferences prefs = getSharedPreferences("com.MeloDyTalk.chatr", MODE_PRIVATE);
                Map<String, ?> keys = prefs.getAll();
                String name = shortName(MelodyService.currentJid);
                String password = "";
                // The key scan only decides whether to read a value. The value itself is then read
                // under the exact key "nick_" or "password_" plus the room, so a key that merely
                // contains that text reads back as the default "".
                for (String key : keys.keySet()) {
                    if (key.contains("nick_" + selectedRoomJid)) {
                        name = prefs.getString("nick_" + selectedRoomJid, "");
                    }
                    if (key.contains("password_" + selectedRoomJid)) {
                        password = prefs.getString("password_" + selectedRoomJid, "");
                    }
                }
                new LoadRoomTask(selectedRoomJid, name, password).execute();
            } else if (id == 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.add_room_dialog, (ViewGroup) MainActivity.this.findViewById(R.id.bookmarks_dialog_linear));

                final EditText passwordEditText = (EditText) dialogView.findViewById(R.id.pass);
                final EditText roomJidEditText = (EditText) dialogView.findViewById(R.id.room_name);
                final EditText nickNameEditText = (EditText) dialogView.findViewById(R.id.nick_name);
                TextView help = (TextView) dialogView.findViewById(R.id.title);
                CheckBox autojoinEditText = (CheckBox) dialogView.findViewById(R.id.auto_join);
                help.setText(getString(R.string.Reentertheroom));
                // The nickname field is limited to 100 characters by a single LengthFilter.
                int maxLength = 100;
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                nickNameEditText.setFilters(FilterArray);
                Button positiveButton = (Button) dialogView.findViewById(R.id.positive_button);
                Button closeButton = (Button) dialogView.findViewById(R.id.close_button);
                builder.setView(dialogView);
                final AlertDialog dialog = builder.create();
                // The window animation is set on the dialog's attributes before show(), so it
                // applies when the dialog opens.
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                passwordEditText.setVisibility(View.GONE);
                autojoinEditText.setVisibility(View.GONE);
                roomJidEditText.setVisibility(View.GONE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty nickname only sets an error on the field. The dialog stays open
                        // and no join starts.
                        if (nickNameEditText.getText().toString().length() < 1) {

                            nickNameEditText.setError("ادخلت اسم خاطئ");
                            nickNameEditText.setHintTextColor(Color.parseColor("#110F10"));

                        } else {
                            // The rejoin task starts before the nickname is saved. The nickname is
                            // stored only when some preference key contains "room_" plus the room,
                            // and button 1 later reads it back under "nick_" plus the room.
                            dialog.cancel();
                            LoadRoomTask task = new LoadRoomTask(lastRoomJid, nickNameEditText.getText().toString(), "");
                            task.execute();
                            SharedPreferences prefs = getSharedPreferences("com.MeloDyTalk.chatr", MODE_PRIVATE);
                            Map<String, ?> keys = prefs.getAll();
                            for (String key : keys.keySet()) {
                                if (key.contains("room_" + lastRoomJid)) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("nick_" + lastRoomJid, nickNameEditText.getText().toString());
                                    editor.apply();
                                }
                            }
                        }
                    }
                });

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                dialog.show();
            } else if (id == 3) {
                service.connect();

            }
        }
    };

    /**
     * Called on first creation and when restoring state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // global exception handler
        MeloDyTalkApp app = (MeloDyTalkApp) getApplication();
        // Every thread without its own handler now sends uncaught exceptions to CrashHandler,
        // which is given this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(MainActivity.this));

        getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ss.key.menu.1")) {
                final SublimeMenu savedMenuState = savedInstanceState.getParcelable("ss.key.menu.1");
            }
            if (savedInstanceState.containsKey("ss.key.menu.2")) {
                final SublimeMenu savedMenuState2 = savedInstanceState.getParcelable("ss.key.menu.2");
            }
        }
        // Starts MelodyService, then keeps its singleton for the menu actions, dialogs and room
        // joins below.
        startService(new Intent(this, MelodyService.class));
        service = MelodyService.getInstance();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_main);
        vipLabel = (AnimatedGradientTextView) findViewById(R.id.vipmsg);
        vipWebView = (TouchyWebView) findViewById(R.id.vip);
        // The VIP views stay hidden until showVipMessage finds a message at least two characters
        // long.
        vipLabel.setVisibility(View.GONE);
        vipWebView.setVisibility(View.GONE);
        vipWebView.setBackgroundColor(Color.TRANSPARENT);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1x1);
        radioBar = (LinearLayout) findViewById(R.id.radiotext);
        radioTitle = (believe.cht.fadeintextview.TextView) findViewById(R.id.action_bar_title_3);
        radioTitleNext = (believe.cht.fadeintextview.TextView) findViewById(R.id.second);
        // The spinner is tinted and hidden here. showProgress shows it, and showDisconnected and
        // updateStatusIcon hide it again.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFF96332, PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.GONE);
        snackbarLayout = (CoordinatorLayout) findViewById(R.id.snackbarPosition);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The same toolbar becomes the action bar and the static mainToolbar, whose colors
        // onResume applies from preferences.
        setSupportActionBar(toolbar);
        mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        final TextView tickerText = (TextView) findViewById(R.id.namez);
        final TextView tickerNextText = (TextView) findViewById(R.id.namex);

        // Each cycle lasts 3 seconds and changes linearly, and the animator repeats without end
        // for the life of the activity.
        tickerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        tickerAnimator.setInterpolator(new LinearInterpolator());
        tickerAnimator.setDuration(3000);
        tickerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Example: with a text height of 40 px and an animated value of 0.5, the first
                // text sits at 20 px and the next one at -20 px. As the value falls to 0, the next
                // text slides up out of view and the first returns to its place.
                float value = (float) animation.getAnimatedValue();
                float height = tickerText.getHeight();
                float translationY = value * height;
                tickerText.setTranslationY(translationY);
                tickerNextText.setTranslationY(translationY - height);
            }
        });
        tickerAnimator.start();

        viewPager = (ViewPager) findViewById(R.id.viewpagerx);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabsx);
        // Index 1 is the chat list, because setupViewPager adds the roster first, then the chat
        // list, then the rooms.
        viewPager.setCurrentItem(1);
        tabLayout.setSelectedTabIndicatorHeight(3);

        // setupWithViewPager builds one tab per adapter page from the page titles. setupTabs
        // replaces those tabs with custom views, so it must run after this call.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(0xFFFFFCFA);
        // The emotion assets are copied only when neither file exists. If just one of the two is
        // present, nothing is copied.
        File file = new File(StoragePaths.smilesDir + "/default/table.xml");

        File file2 = new File(StoragePaths.smilesDir + "/default/icondef.xml");
        if (!file.exists() && !file2.exists()) {
            new CopyEmotionTask().execute();
        }
        setupTabs();

    }

    /**
     * Without "conference", the result is the text before the first '@'. For example,
     * "user@host/phone" gives "user". For room addresses on the fixed conference host, the host
     * and its trailing '/' are replaced by '_', so "lobby@conference.<that host>/nick" gives
     * "lobby_nick".
     */
    public static String shortName(String str) {
        if (!str.contains("conference")) {
            return str.split("\\@")[0];
        } else {
            if (!str.contains("conference") || StringUtils.parseResource(str) != "") {
                return str.replaceAll("@conference.chat-app.example/", "_");
            }
            return str.split("\\@")[0];
        }
    }

    /**
     * The order of addFragment calls fixes the tab indices: 0 roster, 1 chat list, 2 rooms.
     * setCurrentItem(1) and setupTabs rely on this order.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new RosterFragment(), getString(R.string.friends_a));
        adapter.addFragment(new ChatListFragment(), getString(R.string.Chats_a));
        adapter.addFragment(new RoomsFragment(), getString(R.string.rooms_a));
        viewPager.setAdapter(adapter);
    }

    /**
     * Safe to call before the screen exists: it returns without effect until onCreate has set
     * progressBar. A null message becomes empty snackbar text.
     */
    public static void showDisconnected(String msg) {
        String text;
        if (msg != null) {
            text = msg;
        } else {
            text = "";
        }
        if (progressBar != null) {
            // The status icon changes only if the options menu has already been built. The
            // snackbar is shown either way.
            MenuItem menuItem = statusItem;
            if (menuItem != null) {
                menuItem.setIcon(R.drawable.dnd);
            }
            progressBar.setVisibility(View.GONE);
            // The bar stays until its action is tapped; the follow-up bar is short.
            Snackbar snackbar = Snackbar.make(snackbarLayout, text, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.ok_a, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar.make(snackbarLayout, "ChatApp", Snackbar.LENGTH_SHORT).show();
                }
            });
            snackbar.setActionTextColor(Color.RED);
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    /**
     * Adds up the positive unread counts over all contacts, for example 2, 0 and 3 give 5. A
     * NullPointerException, such as a store that is not set yet, yields 0. A
     * ConcurrentModificationException is not caught here, so updateReceiver catches it around its
     * calls.
     */
    public static int unreadCount() {
        try {
            Iterator<Contact> it = AppRegistry.contactStore.contacts.iterator();
            int n = 0;
            while (it.hasNext()) {
                Contact contact = it.next();
                if (contact.unreadCount > 0) {
                    n += contact.unreadCount;
                }
            }
            return n;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same sum as unreadCount, wrapped in parentheses: counts 2, 0 and 3 give "(5)". If the list
     * changes during the loop, or a NullPointerException occurs, the sum counted so far is still
     * returned.
     */
    public static String unreadCountLabel() {
        int n = 0;
        try {
            Iterator<Contact> it = AppRegistry.contactStore.contacts.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Contact contact = it.next();
                if (contact.unreadCount > 0) {
                    n += contact.unreadCount;
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (NullPointerException e2) {
            e2.printStackTrace();
        }
        return "(" + n + ")";
    }

    /**
     * Requires tabLayout to be linked to the three-page pager already; otherwise getTabAt returns
     * null. Each tab gets its own inflated custom_tab view with text and an icon, and the chat
     * tab's label is kept in chatsTabTitle for later updates.
     */
    private void setupTabs() {
        LayoutInflater inflater;
        View v1;
        TextView name;

        /**
         * Setting the custom tab one by one.
         */

        inflater = LayoutInflater.from(this);
        v1 = inflater.inflate(R.layout.custom_tab, null);
        name = (TextView) v1.findViewById(R.id.tab);
        name.setText("الأصدقاء");
        ImageView img = (ImageView) v1.findViewById(R.id.imagez);
        img.setBackgroundResource(R.drawable.msg_contact);
        tabLayout.getTabAt(0).setCustomView(v1);

        inflater = LayoutInflater.from(this);
        v1 = inflater.inflate(R.layout.custom_tab, null);
        chatsTabTitle = (TextView) v1.findViewById(R.id.tab);

        chatsTabTitle.setText(" المحادثات" + unreadCountLabel());
        ImageView img1 = (ImageView) v1.findViewById(R.id.imagez);
        img1.setBackgroundResource(R.drawable.chats);
        tabLayout.getTabAt(1).setCustomView(v1);

        inflater = LayoutInflater.from(this);
        v1 = inflater.inflate(R.layout.custom_tab, null);
        name = (TextView) v1.findViewById(R.id.tab);
        name.setText("غرف الدردشة");
        ImageView img2 = (ImageView) v1.findViewById(R.id.imagez);
        img2.setBackgroundResource(R.drawable.m_add_room);
        tabLayout.getTabAt(2).setCustomView(v1);

    }

    /**
     * fragments and titles are parallel lists that share an index. addFragment must run before the
     * pager gets this adapter, because getCount reads the list size.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        /**
         * Filled by instantiateItem with the fragment the pager actually holds at each position.
         * The base adapter may return a fragment already kept by the FragmentManager instead of
         * the one in fragments.
         */
        SparseArray<android.support.v4.app.Fragment> registeredFragments = new SparseArray<>();

        public TabPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(android.support.v4.app.Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) super.instantiateItem(container, position);
            registeredFragments.append(position, fragment);
            return fragment;
        }
    }

    /**
     * Only command 31 is handled. It logs the current VIP message and posts a refresh of the VIP
     * banner; every other command is ignored. Events reach this method only for the mask passed in
     * onResume.
     */
    @Override
    public void onEvent(int command, final String statusText, Bundle bundle, final ChatContact chatContact) {
        switch (command) {
            case 31:
                Log.e("eventnawrsmsg", MelodyService.vipMessage + "");
                service.post(new Runnable() {
                    @Override
                    public void run() {

                        showVipMessage();

                    }
                });
                break;
        }
    }

    /**
     * Builds a support dialog in the given activity with input capped at 100 characters. Empty
     * input shows an error and keeps the dialog open. Otherwise the dialog closes, the text goes
     * to service.sendSupportMessage, and a long toast confirms.
     */
    public void showSupportDialog(Activity activity) {
        final EditText help_input;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.activity_contact_page, (ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));
        help_input = (EditText) dialogView.findViewById(R.id.help_description_tv);
        int maxLength = 100;
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        help_input.setFilters(FilterArray);
        help_input.setLineSpacing(2.0F, 1.0F);
        builder.setView(dialogView);
        Button send = (Button) dialogView.findViewById(R.id.help_description_button);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (help_input.getText().toString().length() < 1) {
                    help_input.setError(getString(R.string.Iforgottowritethemessage));
                    help_input.setHintTextColor(Color.parseColor("#110F10"));
                } else {
                    dialog.cancel();
                    service.sendSupportMessage(help_input.getText().toString());
                    Toast.makeText(activity, getString(R.string.Messagesentsuccessfully), Toast.LENGTH_LONG).show();

                }
            }

        });

        dialog.show();
    }

    /**
     * A VIP message of two or more characters is shown in the web view, with its sound played only
     * once. vipSoundPlayed is reset only when the message is cleared, so a new message after that
     * plays again. vipMessage must not be null. The screen keeps one player, released in onDestroy.
     */
    public void showVipMessage() {

        service.post(new Runnable() {
            @Override
            public void run() {
                // The threshold is two characters, so a one-character message such as "A" hides
                // the banner just like an empty one.
                if (MelodyService.vipMessage.length()>=2) {

                    // The player is created once and then reused, so repeated calls never create a
                    // second player.
                    if (mediaPlayer == null)
                        mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.melody);
                    if (!MelodyService.vipSoundPlayed) {
                        mediaPlayer.start();

                    }
                    checkPlaying();

                    MelodyService.vipSoundPlayed = true;
                    vipLabel.setVisibility(View.VISIBLE);
                    vipWebView.setVisibility(View.VISIBLE);
                    // The message is HTML-encoded before it goes into the marquee, so characters
                    // such as '<' or '&' show as text instead of changing the page.
                    String html = "<html>\n" +
                            "<div style=' color:#FFF; border:#23D456 solid thin; border-radius: 12px; font-weight:bold'>\n\n" +
                            " <marquee behavior='scroll' direction='right' scrollamount=" + 5 + ">" + TextUtils.htmlEncode(MelodyService.vipMessage) + "</marquee>\n" +
                            " \n </div>\n" +
                            " \n </html>";
                    vipWebView.loadData(html, "text/html; charset=UTF-8", null);

                } else {
                    vipLabel.setVisibility(View.GONE);
                    vipWebView.setVisibility(View.GONE);
                    MelodyService.vipSoundPlayed = false;
                }

            }
        });
    }


    public void checkPlaying() {

        mediaPlayer.isPlaying();
    }


    /**
     * Builds the menu and captures statusItem for the static helpers. When disconnected, the
     * status icon shows the do-not-disturb drawable. When connected, the local part of the account
     * is saved under "some_key" if that key is empty, the saved status is re-sent, and an UPDATE
     * broadcast makes updateReceiver refresh the chat tab.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_toolbar2, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_searchv);
        SearchView searchView = (SearchView) searchItem.getActionView();
        statusItem = menu.findItem(R.id.statuszx);
        final MenuItem adminItem = menu.findItem(R.id.admin);
        String[] parts;
        // The account is split at '@' before the connection check, but parts[0] is used only in
        // the connected branch.
        parts = MelodyService.currentJid.split("\\@");
        adminItem.setVisible(true);
        if (!service.isConnected()) {
            statusItem.setIcon(R.drawable.dnd);
        } else {
            if (preferences.getString("some_key", "").equals("")) {
                preferences.edit().putString("some_key", parts[0]).apply();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
            currentMode = prefs.getString("currentMode", Presence.Mode.available.name());
            String currentStatus = prefs.getString("currentStatus", null);
            service.setStatus(currentStatus);
            service.sendBroadcast(new Intent(
                    "com.talreto.light.android.UPDATE"));
            // Any other stored mode leaves the icon the menu resource defines, so only these five
            // mode names switch it to online.
            if ((currentMode.equals("available")) || (currentMode.equals("chat")) || (currentMode.equals("away"))
                    || (currentMode.equals("xa")) || (currentMode.equals("dnd"))) {
                statusItem.setIcon(R.drawable.onn);
            }
            progressBar.setVisibility(View.GONE);
        }
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String query) {
                    // Filtering happens only on submit. The roster and chat list are always
                    // filtered. The rooms list is filtered when its adapter exists and the query
                    // is not null; otherwise event 7 is dispatched with an empty bundle.
                    service.post(new Runnable() {
                        @Override
                        public void run() {
                            RosterFragment.adapter.getFilter().filter(query);
                            if (RoomsFragment.roomAdapter != null && query != null)
                                RoomsFragment.roomAdapter.setFilter(query);
                            else

                                AppRegistry.listenerRegistry.dispatch(7, "", new Bundle(), null);

                            ChatListFragment.adapter.applyFilter(query);
                        }
                    });
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Returning false lets the SearchView handle text changes itself, so typing
                    // alone does not filter the lists.
                    return false;
                }
            });
        }
        return true;
    }


    @Override
    public void onDestroy() {
        // Frees the player from showVipMessage and clears the field, so a later showVipMessage
        // would create a new one.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Each handled menu id returns true. Any other id returns false, which leaves the item to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent in;
        switch (item.getItemId()) {
            // Both announcement items open DataFormActivity with the same account, flag, jid and
            // name extras. They differ only in the node extra.
            case R.id.msgsendz:
                in = new Intent(this, DataFormActivity.class);


                in.putExtra("account", MelodyService.currentJid);
                in.putExtra("comndx", true);
                in.putExtra("jid", "chat.example");
                in.putExtra("name", "اعلان خاص");
                in.putExtra("node", "http://jabber.org/protocol/admin#msg-users");
                startActivity(in);
                return true;
            case R.id.msgsendvip:
                in = new Intent(this, DataFormActivity.class);


                in.putExtra("account", MelodyService.currentJid);
                in.putExtra("comndx", true);
                in.putExtra("jid", "chat.example");
                in.putExtra("name", "اعلان خاص");
                in.putExtra("node", "http://jabber.org/protocol/admin#vipmsg");
                startActivity(in);
                return true;
            case R.id.accounts:
                // The builder keeps the last button set for each role, so the later
                // setPositiveButton and setNegativeButton calls with listeners replace the earlier
                // ones with null listeners.
                new AlertDialog.Builder(this)
                        .setTitle("تسجيل الخروج")
                        .setMessage(" هل انت متاكد من تسجيل الخروج")
                        .setPositiveButton("خروج", null)
                        .setNegativeButton(getString(R.string.cancel_a), null)

                        .setPositiveButton("خروج", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Logging out disconnects, deletes every row at accountUri, and
                                // opens rxsem without finishing this screen. If this screen
                                // resumes later, onResume finds no enabled account and ends the
                                // process.
                                service.disconnect();
                                getContentResolver().delete(MelodyProvider.accountUri, null, null);
                                Intent activite = new Intent(MainActivity.this, rxsem.class);
                                startActivity(activite);
                                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        })

                        .show();
                return true;
            case R.id.mtgr:
                Intent pref = new Intent(MainActivity.this, service.class);
                MainActivity.this.startActivityForResult(pref, 10);
                return true;
            case R.id.mProfile:
                Intent prof = new Intent(MainActivity.this, ProfailActivitynew.class);
                startActivity(prof);
                return true;
            case R.id.frinds_search:
                Intent findfriend = new Intent(MainActivity.this, SerashUsers.class);
                startActivityForResult(findfriend, 5);
                return true;
            // The same status item toggles the connection. Disconnected shows a connect dialog;
            // connected shows a disconnect dialog that also sets the offline icon.
            case R.id.statuszx:
                if (!service.isConnected()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    final View customLayout = this.getLayoutInflater().inflate(R.layout.alertdialog_custom_view, null);
                    builder.setView(customLayout);
                    final Button positiveButton = (Button) customLayout.findViewById(R.id.positive_button);
                    final Button closeButton = (Button) customLayout.findViewById(R.id.close_button);
                    final android.support.v7.app.AlertDialog dialog = builder.create();


                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog.cancel();
                            service.connect();

                        }
                    });

                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog.cancel();
                        }
                    });
                    dialog.show();
                } else {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    final View customLayout = this.getLayoutInflater().inflate(R.layout.alertdialog_custom_cancel, null);
                    builder.setView(customLayout);
                    final Button positiveButton = (Button) customLayout.findViewById(R.id.positive_button);
                    final Button closeButton = (Button) customLayout.findViewById(R.id.close_button);
                    final android.support.v7.app.AlertDialog dialog = builder.create();

                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog.cancel();
                            service.disconnect();
                            statusItem.setIcon(R.drawable.status_ofline);
                        }
                    });

                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }
                return true;
            case R.id.support:
                this.showSupportDialog(MainActivity.this);
                return true;
            case R.id.admin:
                in = new Intent(this, SDiscovery.class);
                startActivity(in);
                return true;
            case R.id.add_rooms:
                RoomDialogs.showAddRoomDialog(this);
                return true;
            case R.id.add:
                RosterFragment.showAddUserDialog(MainActivity.this, null);
                return true;
            case R.id.prefs:
                pref = new Intent(MainActivity.this, Preferences.class);
                MainActivity.this.startActivityForResult(pref, 3);
                return true;
            case R.id.home:
                finish();
                return true;
            case R.id.shari:

                // Shares a fixed plain-text invitation through the system chooser, with an empty
                // subject.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                sendIntent.setType("text/plain");

                String sAux = "مرحبا انا استخدم برنامج الدردشة \nيمكنك تحميله وتجربته بنفسك ماذا تنتظر!";
                sAux = sAux + "\nhttp://chat-app.example";
                sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);

                startActivity(Intent.createChooser(sendIntent, "مشاركة التطبيق "));
                return true;
            // Messages are deleted only when the "DeleteHistory" preference is true. Then
            // notifications are cleared, the service is stopped and the activity finishes.
            // System.exit(0) ends the process, so the return after it is never reached.
            case R.id.exit:
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                boolean deleteHistory = sharedPref.getBoolean("DeleteHistory", false);
                if (deleteHistory) {
                    getContentResolver().delete(MelodyProvider.messageUri, null, null);
                }
                ConnectionNotifier.clear(this);
                stopService(new Intent(this, MelodyService.class));
                finish();
                System.exit(0);
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns early before onCreate has set progressBar. Any NullPointerException while showing
     * the spinner is printed and ignored.
     */
    public static void showProgress() {
        if (progressBar == null) {
            return;
        }
        try {
            progressBar.setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {

            e.printStackTrace();
        }
    }


    /**
     * Does nothing until both the menu and the progress bar exist. It then repeats
     * onCreateOptionsMenu's logic: a disconnected service gets the do-not-disturb icon, while a
     * connected one gets its saved status re-sent, an UPDATE broadcast, and the online icon for
     * the five standard modes. The spinner is hidden in both cases.
     */
    public static void updateStatusIcon() {
        MelodyService cService = MelodyService.getInstance();
        if (statusItem != null) {
            if (progressBar != null) {
                String status;
                if (!cService.isConnected()) {
                    progressBar.setVisibility(View.GONE);
                    statusItem.setIcon(R.drawable.dnd);
                } else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cService);
                    currentMode = prefs.getString("currentMode", Presence.Mode.available.name());
                    status = prefs.getString("currentStatus", null);
                    cService.setStatus(status);
                    cService.sendBroadcast(new Intent(
                            "com.talreto.light.android.UPDATE"));
                    if ((currentMode.equals("available")) || (currentMode.equals("chat")) || (currentMode.equals("away"))
                            || (currentMode.equals("xa")) || (currentMode.equals("dnd"))) {
                        statusItem.setIcon(R.drawable.onn);
                    }
                    progressBar.setVisibility(View.GONE);
                }

            }
        }

    }

    @Override
    public void onBackPressed() {
        if (overlayVisible) {
            overlayVisible = false;
            ContactListAdapter.overlay.setVisibility(View.GONE);
        } else {
            // After the default back handling, finish() is also called to close this screen.
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Copies every file in the "emotion" asset folder into the default smiles folder, creating the
     * folder first. Each asset is read into a buffer sized by available() and written in one
     * piece. Any exception ends the loop silently, so later files are skipped, and the result is
     * always 0.
     */
    private class CopyEmotionTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            //If folder does not exist, create it
            File f = new File(StoragePaths.smilesDir + "/default");
            f.mkdirs();

            try {
                AssetManager assManager = getAssets();
                String files[] = assManager.list("emotion");

                for (String filename : files) {
                    InputStream is = assManager.open("emotion/" + filename);
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();

                    FileOutputStream fos = new FileOutputStream(StoragePaths.smilesDir + "/default/" + filename);
                    fos.write(buffer);
                    fos.close();
                }
            } catch (Exception e) {
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

    /**
     * Mirrors onResume. unregisterReceiver throws IllegalArgumentException for a receiver that is
     * not registered, so these four calls depend on onResume having registered each one. A single
     * call for updateReceiver removes all three of its filters.
     */
    @Override
    public void onPause() {
        super.onPause();

        AppRegistry.listenerRegistry.removeListener(this);
        unregisterReceiver(connectionClosedReceiver);
        unregisterReceiver(incomingCallReceiver);
        unregisterReceiver(errorReceiver);
        unregisterReceiver(updateReceiver);

    }

    /**
     * Called when activity will start interacting with the user.
     */
    @Override
    public void onResume() {
        // The mask decides which chat events reach onEvent while this screen is resumed.
        int eventMask = 1750;
        super.onResume();
        AppRegistry.listenerRegistry.addListener(this, eventMask);
        // The VIP banner and the radio banner are recomputed on every resume, because their state
        // lives in MelodyService statics.
        showVipMessage();
        // The radio banner appears when radioRoom has at least two characters. Both texts get the
        // same sentence with the room name and slide horizontally, with one 9-second cycle per
        // full width.
        if (MelodyService.radioRoom.length() >= 2) {
            radioBar.setVisibility(View.VISIBLE);
            radioAnimator.setRepeatCount(ValueAnimator.INFINITE);
            radioAnimator.setInterpolator(new LinearInterpolator());
            radioAnimator.setDuration(9000);
            radioAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    float width = radioTitle.getWidth();
                    float translationX = value * width;
                    radioTitle.setTranslationX(translationX);
                    radioTitleNext.setTranslationX(translationX - width);
                }
            });
            radioAnimator.start();
            radioTitleNext.setText(" الراديو يعمل حاليا في غرفة " + MelodyService.radioRoom);
            radioTitle.setText(" الراديو يعمل حاليا في غرفة " + MelodyService.radioRoom);
        } else {
            radioBar.setVisibility(View.GONE);
        }
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

        // If no enabled account exists, or the query returns no cursor, the app clears
        // notifications, stops the service and ends the process. The close after this block is
        // therefore reached only with a non-null cursor.
        Cursor cursor = getContentResolver().query(MelodyProvider.accountUri, null, "enabled = '1'", null, null);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
            }
            ConnectionNotifier.clear(this);
            stopService(new Intent(this, MelodyService.class));
            finish();
            System.exit(0);
        }
        cursor.close();
        // If the service switched to away on its own, the flag is cleared and the saved presence's
        // status and mode are sent to all again.
        if (service.autoAway) {
            service.autoAway = false;
            service.setPresenceForAll(service.savedPresence.getStatus(),
                    service.savedPresence.getMode().name(), 0);
        }
        // Colors come from default preferences with fixed defaults. The status bar color is
        // applied only on Lollipop and later, where setStatusBarColor exists and needs
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
        int toolbarColor = preferences.getInt("tollb_arcolorxcgg", -16119286);
        int tabColor = preferences.getInt("taplyot_arcolorcvtr", -16119286);
        int statusBarColor = preferences.getInt("tollb_timexd", -15329770);
        mainToolbar.setBackgroundColor(toolbarColor);
        tabLayout.setBackgroundColor(tabColor);
        int textColor = preferences.getInt("tollb_textty", Color.WHITE);
        mainToolbar.setTitleTextColor(textColor);
        tabLayout.setTabTextColors(ColorStateList.valueOf(textColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }

        errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // Senders of the ERROR broadcast must attach extras with an "error" entry.
                String errmsg = intent.getExtras().getString("error");
                final Snackbar snackbar = Snackbar.make(snackbarLayout, errmsg,
                        Snackbar.LENGTH_LONG);

                snackbar.setAction("Action", null);
                snackbar.show();
            }
        };
        // A connection-closed broadcast passes its "msg" extra to showDisconnected, which shows a
        // snackbar that stays until tapped.
        connectionClosedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                String msg = intent.getStringExtra("msg");
                showDisconnected(msg);
            }
        };

        // On each update, the receiver refreshes the service reference, the chat tab label and the
        // launcher badge. The badge shows the unread total when it is above 0 and is removed
        // otherwise. A ConcurrentModificationException from the count is printed and ignored.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                service = MelodyService.getInstance();
                chatsTabTitle.setText(" المحادثات"+MainActivity.unreadCountLabel());
                try {
                    if (MainActivity.unreadCount() > 0) {
                        BadgeCounter.applyCount(MainActivity.this, MainActivity.unreadCount());

                    } else {
                        BadgeCounter.removeCount(MainActivity.this);
                    }
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }


            }
        };
        incomingCallReceiver = new BroadcastReceiver() {


            @Override
            public void onReceive(Context ctxt, Intent i) {

            }


        };


        // One receiver handles three actions, UPDATE, NEW_MESSAGE and PRESENCE_CHANGED, so each of
        // them refreshes the unread label and badge.
        registerReceiver(
                updateReceiver,
                new IntentFilter("com.talreto.light.android.UPDATE"));
        registerReceiver(
                updateReceiver,
                new IntentFilter("com.talreto.light.android.NEW_MESSAGE"));

        registerReceiver(
                updateReceiver,
                new IntentFilter(
                        "com.talreto.light.android.PRESENCE_CHANGED"));
        registerReceiver(
                errorReceiver,
                new IntentFilter(
                        "com.talreto.light.android.ERROR"));
        registerReceiver(
                connectionClosedReceiver,
                new IntentFilter(
                        "com.talreto.light.android.CONNECTION_CLOSED"));
        registerReceiver(
                incomingCallReceiver,
                new IntentFilter(
                        "com.talreto.light.android.INCOMING_CALL"));
        // Takes the current service instance again, passes "me" as the active chat, and asks the
        // service to refresh.
        service = MelodyService.getInstance();
        service.setActiveChat("me");
        if (service != null)
            service.refresh();
        // The status icon is synced here too. On the first resume the menu may not exist yet, and
        // onCreateOptionsMenu then applies the same logic.
        updateStatusIcon();
        // Dispatches event 266, "CONTACT_UPDATED", through the listener registry with an empty
        // jid.
        Bundle params = new Bundle();
        params.putString("jid", "");
        AppRegistry.listenerRegistry.dispatch(266, "CONTACT_UPDATED", params, null);
    }


    /**
     * Joins a group chat room off the main thread. doInBackground returns null on success and an
     * error text otherwise. onPreExecute shows a joining toast; onPostExecute dismisses it and
     * then opens the room's chat screen or shows an error toast with a retry or reconnect button.
     */
    public class LoadRoomTask extends AsyncTask<Void, Void, String> {
        private String roomJid;
        private String nickname = "";
        private String password;

        public LoadRoomTask(String roomJid, String nickname, String password) {
            this.roomJid = roomJid;
            this.nickname = nickname;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String account = MelodyService.currentJid;
            XMPPConnection connection = MainActivity.this.service.getConnection(account);
            if (connection != null) {
                // Removes any earlier entry for this room from the account's room map before a
                // fresh MultiUserChat is created and stored under the same key.
                while (MainActivity.this.service.getMucRooms(account).containsKey(roomJid)) {
                    MainActivity.this.service.getMucRooms(account).remove(roomJid);
                }
                DiscussionHistory history = new DiscussionHistory();
                // Zero stanzas requests no past messages when joining the room.
                history.setMaxStanzas(0);
                MultiUserChat muc = new MultiUserChat(connection, roomJid);
                // The participant listener is attached before join, so it is already in place
                // while the join runs.
                muc.addParticipantStatusListener(new MucParticipantListener(account, roomJid));
                MainActivity.this.service.getMucRooms(account).put(roomJid, muc);
                Presence presence = new Presence(Presence.Type.available);
                presence.setStatus(MainActivity.this.preferences.getString("currentStatus", ""));
                // The stored mode name must match a Presence.Mode constant, because valueOf
                // accepts only exact constant names.
                Presence.Mode mode = Presence.Mode.valueOf(MainActivity.this.preferences.getString("currentMode", Presence.Mode.available.name()));
                presence.setMode(mode);
                try {
                    MelodyService.join(muc, nickname, password, history, 10000, presence, MainActivity.this.preferences);
                    // Rejoin data is stored only if the room has none yet. The nickname and
                    // password from the first successful join stay recorded on later joins.
                    if (!MainActivity.this.service.getRejoinInfos(account).containsKey(roomJid)) {
                        LabelValue room = new LabelValue(roomJid, nickname, password);
                        MainActivity.this.service.getRejoinInfos(account).put(roomJid, room);
                    }
                    return null;
                } catch (Exception e) {

                    // Error texts containing "400" or "999" are mapped to localized messages. Any
                    // other error's own localized message is shown as is, or its name without one.
                    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400")) {
                        return MainActivity.this.getString(R.string.Yournameisnotvalidforlogin);
                    } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("999")) {
                        return MainActivity.this.getString(R.string.Thisnameisintheroom);
                    } else {
                        return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();

                    }
                }
            } else {
                // With no connection for the account, the result is the not-connected text.
                // onPostExecute finds that text by contains() to choose the reconnect button.
                return MainActivity.this.getString(R.string.notconnectedtotheprogram);
            }
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // Recorded before the result is checked, so button 2's nickname dialog always targets
            // the room from the latest attempt.
            MainActivity.this.lastRoomJid = roomJid;
            if (MainActivity.this.joinToast != null) {
                MainActivity.this.joinToast.dismiss();
            }
            if (errorMessage != null) {
                // The not-connected error gets button id 3 (reconnect) and an 8.5-second toast.
                // Any other error gets id 2 (new nickname) and a 2.75-second toast.
                if (errorMessage.contains(getString(R.string.notconnectedtotheprogram))) {
                    ActivityToast toast = ActivityToast.create(MainActivity.this, new ToastStyle(), 2);
                    toast.setIconResource(R.drawable.icon_msg);
                    toast.setTextColor(Color.WHITE);
                    toast.setButton("good_tag_name", 3, toastButtonListener);
                    toast.setButtonText(getString(R.string.Contacttheprogram));
                    toast.setIconResource(R.drawable.ic_undo);
                    toast.setTextColor(Color.BLUE);
                    toast.setText(errorMessage);
                    toast.setDuration(8500);
                    toast.setFrameType(2);
                    toast.setColor(ToastColors.fromHex("F44336"));
                    toast.setAnimationType(3);
                    toast.show();
                } else {
                    ActivityToast toast = ActivityToast.create(MainActivity.this, new ToastStyle(), 2);
                    toast.setIconResource(R.drawable.icon_msg);
                    toast.setTextColor(Color.WHITE);
                    toast.setButton("good_tag_name", 2, toastButtonListener);
                    toast.setButtonText(getString(R.string.Re_enter));
                    toast.setIconResource(R.drawable.ic_undo);
                    toast.setTextColor(Color.BLUE);
                    toast.setText(errorMessage);
                    toast.setDuration(2750);
                    toast.setFrameType(2);
                    toast.setColor(ToastColors.fromHex("F44336"));
                    toast.setAnimationType(3);
                    toast.show();
                }
            } else {

                // Success opens the chat details screen for this room under the current account.
                Intent in = new Intent(MainActivity.this, ActivityChatDetails.class);
                in.putExtra("account", MelodyService.currentJid);
                in.putExtra("jid", roomJid);
                MainActivity.this.startActivity(in);
            }
        }

        @Override
        protected void onPreExecute() {
            // The toast is stored in joinToast so that onPostExecute can dismiss it as soon as the
            // join finishes.
            MainActivity.this.joinToast = ActivityToast.create(MainActivity.this, new ToastStyle(), 3);
            MainActivity.this.joinToast.setIconResource(R.drawable.icon_msg);
            MainActivity.this.joinToast.setTextColor(Color.WHITE);
            MainActivity.this.joinToast.setText(MainActivity.this.getString(R.string.Joiningtheroom));
            MainActivity.this.joinToast.setDuration(8500);
            MainActivity.this.joinToast.setFrameType(2);
            MainActivity.this.joinToast.setColor(ToastColors.fromHex("9E9E9E"));
            MainActivity.this.joinToast.setAnimationType(4);
            MainActivity.this.joinToast.show();
        }
    }
}
