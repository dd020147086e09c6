/*
 * Shows the profile of one chat address, passed in the "jid" intent extra, which is either a plain
 * contact or a room occupant whose server part contains the conference marker. onCreate looks up
 * the views and shows the cached or default avatar. When connected, it sends a rank request and
 * starts background tasks: vCard, version and presence tasks for a contact, or the room-info task
 * for an occupant, which then starts the vCard task itself. Between resume and pause the activity
 * is registered for events, and event 77 triggers showRankAnimation, which reads the shared rank
 * text from MessagePacketListener. The add-friend button puts selectedJid into both the server
 * roster and the local contact list.
 */
package com.talreto.light.android.MemberAdapter.profail;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import com.balysv.materialripple.MaterialRippleLayout;
import com.daasuu.library.Container;
import com.daasuu.library.DisplayObject;
import com.daasuu.library.FPSTextureView;
import com.daasuu.library.animator.TweenAnimator;
import com.daasuu.library.drawer.SpriteSheetDrawer;
import com.daasuu.library.util.UIUtil;
import com.daasuu.library.util.Util;
import com.github.ybq.android.spinkit.style.FadingCircle;
import com.github.ybq.android.spinkit.style.RotatingPlane;
import com.github.ybq.android.spinkit.style.Wave;
import com.talreto.light.R;
import com.talreto.light.android.Chats.ChatContact;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.kmal.TouchyWebView;
import com.talreto.light.android.mymenu.CircleTransformation;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.android.talk.ChatEventListener;
import com.talreto.light.android.talk.MeloDyTalkApp;
import com.talreto.light.android.vrvbnm.CustomTextView;
import com.talreto.light.android.vrvbnm.img;
import com.talreto.light.chat.PresenceIcons;
import com.talreto.light.chat.StoragePaths;
import com.talreto.light.xmpp.listeners.MessagePacketListener;
import com.talreto.light.roster.Contact;
import com.talreto.light.imageslider.FullScreenViewActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.packet.Version;

/**
 * Shows the vCard for a contact.
 */
public class PageProfailShow extends android.support.v7.app.AppCompatActivity
        implements ChatEventListener {

    /**
     * Singleton service obtained in onCreate. It supplies the connection, roster, presence, status
     * text and the main-thread runner for the account in MelodyService.currentJid.
     */
    private MelodyService melodyService;
    /**
     * Replaced with a new card on each LoadVCardTask.doInBackground run and read only in that
     * task's onPostExecute, so its fields are only valid once the task has finished.
     */
    private VCard vCard;
    private ProgressBar progressBar;
    /**
     * Static, so it points at the texture view of the most recently created instance;
     * showRankAnimation draws into it and a timer thread stops it.
     */
    private static FPSTextureView textureView;

    private img avatarView;
    private TextView nameView;
    /**
     * These public static views are assigned in onCreate so code outside this activity can reach
     * them; after a second instance is created they refer to that instance's views.
     */
    public static TextView friendNumberView;
    private TextView addressView;
    private TextView birthdayView;
    private TextView organizationView;
    public static EditText resourceField;
    public static EditText emailField;
    public static CustomTextView rankLabel;
    public static Button addFriendButton;

    /**
     * Full address from the intent, including the resource for room occupants. onCreate calls
     * length() and replace() on it unconditionally, so callers must always supply the extra.
     */
    private String jid;

    private ImageView presenceIcon;
    private TextView statusTitleView;
    private TextView presenceView;
    private com.talreto.light.android.kmal.TouchyWebView webView;

    /**
     * Photo bytes from the last loaded vCard, read on the main thread to write the avatar cache
     * file.
     */
    private byte[] avatarBytes = null;
    /**
     * Holds the server-roster lookup result from onCreate's room branch or from the add-friend
     * click; null means the address is not in the roster.
     */
    private RosterEntry rosterEntry = null;

    /**
     * Address the add-friend button adds. It is static and is not assigned anywhere in this class,
     * so the button does nothing while it is null.
     */
    public static String selectedJid;

    /**
     * Spinner drawn above friendNumberView. LoadPresenceTask starts it and stops it only for
     * offline contacts; otherwise it stays until LoadVCardTask clears friendNumberView's
     * drawables.
     */
    public static FadingCircle loadingDrawable;
    /**
     * Per-field loading spinners, created in LoadVCardTask.onPreExecute and stopped in its
     * onPostExecute; versionSpinner belongs to RequestVersionTask.
     */
    private Wave nameSpinner;
    private Wave addressSpinner;
    private Wave birthdaySpinner;
    private Wave organizationSpinner;
    private Wave versionSpinner;
    /**
     * The most recent in-activity notice created by the add-friend handler; each click replaces it
     * with a new one.
     */
    private ui.toast.lib.core.widget.ActivityToast messageBar;
    /**
     * Holds the sparkle sprites. It is added to the texture view in showRankAnimation and emptied
     * by the timer thread after four seconds.
     */
    private Container particleSystem;

    /**
     * particleSystem is created once per instance, so every rank animation on this screen reuses
     * the same container.
     */
    public PageProfailShow() {
        new Container();
        new Container();
        particleSystem = new Container();
    }

    /**
     * Asks a fixed service address for the contact's rank by sending a chat message whose body is
     * "tmez" and whose subject is the contact's local part. showRankAnimation later reads the rank
     * text from MessagePacketListener.tmezInfo.
     */
    private void requestRank() {

                // Splits on "@", so "alice@host/phone" gives ["alice", "host/phone"] and the
                // subject becomes "alice".
                String[] jidParts = jid.split("\\@");
                // SMACK
                XMPPConnection connection = melodyService.getConnection(MelodyService.currentJid);
                Message message = new Message("chat.example",
                        Message.Type.chat);
                // Nothing is sent without a connection, and the inner check also requires a
                // logged-in user, because getUser() is null before authentication.
                if (connection != null) {
                    message.setBody("tmez");
                    Log.e("cccvb",jidParts[0]);
                    message.setSubject(jidParts[0]);

                    if (connection != null && connection.getUser() != null) {
                        connection.sendPacket(message);
                    }
                }

    }
    /**
     * Same rank request as requestRank, but for a room occupant, so the subject is the resource
     * part of the address, which is the nickname in the room.
     */
    private void requestOccupantRank() {


        // SMACK
        XMPPConnection connection = melodyService.getConnection(MelodyService.currentJid);
        Message message = new Message("chat.example",
                Message.Type.chat);
        if (connection != null) {
            message.setBody("tmez");
            message.setSubject(StringUtils.parseResource(jid));

            if (connection != null && connection.getUser() != null) {
                connection.sendPacket(message);
            }
        }

    }
    /**
     * Listener callback from the app-wide registry. Only code 77 does anything: it runs the rank
     * animation on Jelly Bean and later. Every other code falls through to the default branch and
     * is ignored.
     */
    @Override
    public void onEvent(int eventCode, String entity, Bundle arguments, ChatContact cover) {
        Log.e("fffg",eventCode + "" + entity);
        switch (eventCode) {
            case 77:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    showRankAnimation();
                }

                break;

            default:
                break;
        }
    }
    /**
     * Copies non-empty text to the system clipboard. It returns at once for null or empty text,
     * and it picks the legacy text clipboard below Honeycomb and the ClipData API from Honeycomb
     * on.
     */
    public void copyToClipboard(final String data, String title) {
        if (data == null || data.length() < 1) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
//noinspection deprecation
            android.text.ClipboardManager clip = (android.text.ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            clip.setText(data);

        } else {

            android.content.ClipboardManager clip = (android.content.ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            // The clip is stored as plain text under the label "Your OTP", whatever the title
            // argument says.
            clip.setPrimaryClip(ClipData.newPlainText("Your OTP", data));
        }
        Toast toast = Toast.makeText(getApplicationContext(), "2131755181"
                + title, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 50, 50);
    }
    /**
     * Click handler bound by id. Only the copy-status view is handled; it copies the status line
     * shown in statusTitleView, labelled with the status string.
     */
    public void actionClick(View view) {
        switch (view.getId()) {
            case R.id.copystatus:
                copyToClipboard(statusTitleView.getText().toString(), getString(R.string.Status_text));

                break;
        }

    }
    /**
     * Runs only when rankLabel exists and the shared rank text has more than two characters. On
     * the main thread it turns that text into a display string, shows it in rankLabel and the web
     * view, makes the label blink, and plays a four-second sparkle grid. It clears the shared
     * text, so a later event does nothing until new rank text arrives.
     */
    public void showRankAnimation() {
        if (rankLabel != null && MessagePacketListener.tmezInfo.length() > 2) {

            melodyService.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    String rank;
                    // The marker words are tested in this order and the first match picks a
                    // localized rank string. Text containing none of them is shown exactly as
                    // received.
                    if (MessagePacketListener.tmezInfo.contains("فضي"))
                    rank = getString(R.string.Silver_haracterization);
                    else if(MessagePacketListener.tmezInfo.contains("ملكي"))
                        rank = getString(R.string.Royal_distinction);
                    else if(MessagePacketListener.tmezInfo.contains("كرستالي"))
                        rank = getString(R.string.Distinguished_hristaly);
                    else if(MessagePacketListener.tmezInfo.contains("ذهبي"))
                        rank = getString(R.string.golden_distinction);
                    else
                    rank = MessagePacketListener.tmezInfo;
                    melodyService.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The web view is reset and made transparent before each load so
                            // earlier pages, cache and form data do not carry over. JavaScript and
                            // DOM storage are enabled before loadUrl so the page can use them.
                            webView.setVisibility(View.VISIBLE);
                            webView.clearHistory();
                            webView.clearCache(true);
                            webView.clearFormData();
                            webView.setBackgroundColor(Color.TRANSPARENT);
                            webView.clearSslPreferences();
                            webView.getSettings().setDomStorageEnabled(true);

                            webView.getSettings().setJavaScriptEnabled(true);

                            String query;
                            // The rank goes into a query parameter, so it is URL-encoded. Java
                            // requires every platform to support UTF-8, so the raw-text fallback
                            // is not normally reached.
                            try {
                                query = URLEncoder.encode(rank, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                query = rank;
                            }
                            webView.loadUrl("http://file.chatapp.example/grand/tmyz.php?tmyz=" + query);

                        }
                    });
                    rankLabel.setText(rank);
                    // Clearing the shared text here, and also in onPause, stops a repeated event
                    // 77 from replaying the same rank.
                    MessagePacketListener.tmezInfo = "";
                    // Alpha goes from 0.2 to 1.0 over one second and repeats without end.
                    // fillAfter keeps the final alpha applied after each cycle.
                    Animation anim = new AlphaAnimation(0.2f, 1.0f);
                    anim.setDuration(1000);   //You can manage the blinking time with this parameter
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setFillAfter(true);
                    rankLabel.startAnimation(anim);

                    textureView.addChild(particleSystem);
                    // The sheet is cut into 13 equal-width frames in one row, because each frame
                    // is a thirteenth of the bitmap width and its full height.
                    Bitmap sparkleImage = BitmapFactory.decodeResource(getResources(), R.drawable.spritesheet_sparkle);

                    float innerWidth = UIUtil.getWindowWidth(PageProfailShow.this);
                    float innerHeight = UIUtil.getWindowHeight(PageProfailShow.this) -
                            UIUtil.getStatusBarHeight(PageProfailShow.this);
                    // Grid step of 60 dp in pixels. At density 3 that is 180 px, so a 1080 px wide
                    // screen gives 1080 / 180 = 6, and the loop's <= makes 7 columns at x = 0,
                    // 180, ... 1080. A usable height of 1848 px gives (int) 10.27 = 10, so 11
                    // rows.
                    int padding = (int) Util.convertDpToPixel(60f, PageProfailShow.this);

                    int horizontalCellNum = (int) (innerWidth / (float) padding);
                    int verticalCellNum = (int) (innerHeight / (float) padding);

                    // One sparkle sprite per grid cell across the screen
                    for (int i = 0; i <= horizontalCellNum; i++) {
                        for (int j = 0; j <= verticalCellNum; j++) {
                            final SpriteSheetDrawer sheetSprite = new SpriteSheetDrawer(
                                    sparkleImage,
                                    sparkleImage.getWidth() / 13,
                                    sparkleImage.getHeight(), 13, 13
                            );

                            sheetSprite.spriteLoop(true);
                            // Math.random() * 3 + 1 lies in [1, 4), and the cast gives 1, 2 or 3,
                            // so each sparkle animates at a different speed.
                            sheetSprite.frequency((int) (Math.random() * 3 + 1));
                            DisplayObject emitter1 = new DisplayObject();

                            final TweenAnimator.Composer builder = emitter1
                                    .with(sheetSprite)
                                    .tween();

                            // Each sprite is placed at the top-left corner of its grid cell; end()
                            // finishes the tween definition before the sprite is added.
                            builder.transform(i * padding, j * padding);
                            builder.end();
                            particleSystem.addChild(emitter1);
                        }
                    }
                    textureView.tickStart();
                    // A plain thread waits four seconds, then stops ticking and removes every
                    // sprite, so the next call starts from an empty container.
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(4000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            textureView.tickStop();
                            particleSystem.removeAllChildren();


                        }
                    }.start();


                }
            });
        }

    }

    /**
     * Maps a presence to its display string. A null presence, or any type other than available and
     * error, shows as offline, and an error type shows as no information. For available presences
     * the mode picks away, not available, do not disturb or available; any other mode, including
     * none, shows as online.
     */
    private String presenceText(Presence presence) {
        if (presence != null) {
            if (presence.getType() == Presence.Type.available) {
                if (presence.getMode() == Presence.Mode.away) {
                    return getString(R.string.away);
                } else if (presence.getMode() == Presence.Mode.xa) {
                    return getString(R.string.not_available);
                } else if (presence.getMode() == Presence.Mode.dnd) {
                    return getString(R.string.do_not_disturb);
                } else if (presence.getMode() == Presence.Mode.chat) {
                    return getString(R.string.Available);
                } else {

                    return getString(R.string.online);
                }
            } else if (presence.getType() == Presence.Type.error) {
                return getString(R.string.Noinformationavailable);
            } else {
                return getString(R.string.ofline);
            }
        } else {
            return getString(R.string.ofline);
        }
    }
    /**
     * Joins client name and version on separate lines and adds the OS on a third line only when it
     * is known. For example name "Client", version "2.1" and no OS give "Client\n2.1".
     */
    private String versionText(Version version) {
        String operatingSystem = version.getOs();
        String versionNr = version.getVersion();
        String clientName = version.getName();

        String returnValue = clientName + "\n" + versionNr;
        if (operatingSystem != null) {
            returnValue = returnValue + "\n" + operatingSystem;
        }
        return returnValue;
    }
    @Override
    public void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_profile);
        // The decorative background can exceed memory on some devices. The error is caught so the
        // screen still opens with the default window background.
        try {
            this.getWindow().setBackgroundDrawableResource(R.drawable.kmal);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }


        melodyService = MelodyService.getInstance();
        textureView = (FPSTextureView) findViewById(R.id.animation_texture_view);
        PreferenceManager
        .getDefaultSharedPreferences(this);
        // The listener is added here and on each resume, and removed in onPause.
        AppRegistry.listenerRegistry.addListener(this, 1500);
        // The progress bar spins with a RotatingPlane in the primary colour while the vCard loads;
        // LoadVCardTask shows and hides it.
        progressBar = (ProgressBar) findViewById(R.id.progresso);
        RotatingPlane progressDrawable = new RotatingPlane();
        progressBar.setIndeterminateDrawable(progressDrawable);
        progressDrawable.setColor(getResources().getColor(R.color.colorPrimary));
        Intent intent = getIntent();
        // The address must be set before anything below, because each branch, the avatar path and
        // the click handlers read it.
        jid = intent.getStringExtra("jid");
        avatarView = (img) findViewById(R.id.myphoto);
        friendNumberView = (TextView) findViewById(R.id.frindnumber);
        webView = (com.talreto.light.android.kmal.TouchyWebView) findViewById(R.id.webkmal);
           MaterialRippleLayout rippleLayout  =  (MaterialRippleLayout) findViewById(R.id.ssddf);

        resourceField = (EditText) findViewById(R.id.profile1_resurse_tv);
        emailField = (EditText) findViewById(R.id.profile1_email_tv);
        rankLabel = (CustomTextView) findViewById(R.id.altmez);
        presenceIcon = (ImageView) findViewById(R.id.statusivonx);
        statusTitleView = (TextView) findViewById(R.id.status_title);
        ImageView mycopy  =  (ImageView) findViewById(R.id.merc);
        addFriendButton = (Button) findViewById(R.id.addfrind);
        // The button starts disabled. The contact branch below keeps it disabled with the friend
        // label, and the room branch makes it visible only when the occupant is not in the roster.
        addFriendButton.setEnabled(false);

        // 50 x 100 bounds are set by hand because setCompoundDrawables, unlike the
        // intrinsic-bounds variant, draws with whatever bounds the drawable already has.
        loadingDrawable = new FadingCircle();
        loadingDrawable.setBounds(0, 0, 50, 100);
        loadingDrawable.setColor(getResources().getColor(R.color.white));
        friendNumberView.setCompoundDrawables(null, loadingDrawable, null, null);

        // Network work starts only when some account is connected and the address is longer than
        // one character; otherwise the screen shows just the avatar below.
        if (melodyService.isAnyConnected() && jid.length() > 1) {
            // An address containing the conference domain is a room occupant; anything else is
            // treated as a contact.
            if (!jid.contains("@conference.chat.example")) {
                requestRank();
                addFriendButton.setText(getString(R.string.frind));
                addFriendButton.setEnabled(false);
                // Each task is started in its own try so a failure to start one does not stop the
                // others from running.
                try {
                    new LoadVCardTask().execute();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    new RequestVersionTask().execute();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    new LoadPresenceTask().execute();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
               // Load room info
                requestOccupantRank();
                try {
                    // The roster lookup for the current account may be null, which the
                    // NullPointerException catch absorbs, leaving the button unchanged.
                    rosterEntry = melodyService.getRoster(MelodyService.currentJid).getEntry(jid);
                    if (rosterEntry == null) {
                        addFriendButton.setVisibility(View.VISIBLE);
                    } else {
                        addFriendButton.setText(getString(R.string.frind));
                        addFriendButton.setEnabled(false);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Room info is loaded only when the address carries a resource part, which is the
                // occupant's nickname.
                if (jid.contains("@conference.chat.example")
                        && StringUtils.parseResource(jid) != "") {

                    try {
                        new LoadRoomInfoTask().execute(null, null, null);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        final String avatarPath = StoragePaths.imageCacheDir + "/" + jid.replace("/", "%");
        File avatarFile = new File(avatarPath);
        if (avatarFile.exists()) {
            try {
            // Picasso is not asked to load into a finishing activity, and its
            // IllegalArgumentException, for example from a bad path or target, is only logged.
            if (!isFinishing()) {
                Picasso.with(this).load(avatarFile)
                        .resize(100, 100)
                        .transform(new CircleTransformation())
                        .into(avatarView);
            }
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        } else {
            try {
            if (!isFinishing()) {
            Picasso.with(this)
                    .load(R.drawable.avatar_contact)
                    .resize(100, 100)
                    .transform(new CircleTransformation())
                    .into(avatarView);
            }
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        }

        // Opens the full-screen viewer with the cached avatar path, the literal string "null" as
        // position, and the escaped address.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    startActivity(new Intent(PageProfailShow.this, FullScreenViewActivity.class).putExtra("position", "null").putExtra("image", avatarPath).putExtra("jidrr",jid.replace("/", "%")));
            }
        });
        // Adds selectedJid, not the viewed jid, to the roster. The click does nothing unless jid
        // is non-empty, an account is connected and selectedJid is set.
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add the selected contact to the roster
                if (jid.length() > 0 && melodyService.isAnyConnected()) {
                    final String jid2 = selectedJid;


                    if (jid2 != null) {
                        melodyService.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the address is already in the server roster or in the local
                                // contact list, only a red notice is shown. Otherwise the roster
                                // entry is saved with the address as its name and an empty group,
                                // and a local contact is built and dispatched before a grey
                                // confirmation.
                                rosterEntry = melodyService.getRoster(MelodyService.currentJid).getEntry(jid2);
                                if (rosterEntry == null) {
                                    Contact contact = AppRegistry.contactRoster.getContact(jid2);
                                    if (contact == null) {
                                        melodyService.saveRosterEntry(MelodyService.currentJid, jid2, jid2,"");
                                        contact = new Contact();
                                        // The chained assignment makes the address serve as both
                                        // the contact's jid and its display name.
                                        String name = contact.jid = jid2;
                                        contact.subscription = "none";
                                        contact.displayName = name;
                                        // New local contacts start with subscription "none",
                                        // presence level 6 and the new-addition status text until
                                        // the server reports otherwise.
                                        contact.presenceLevel = 6;
                                        contact.statusMessage = getString(R.string.Newaddition);
                                        AppRegistry.contactRoster.addContact(contact);
                                        Bundle arguments = new Bundle();
                                        arguments.putString("jid", jid2);
                                        // Event 2 "CONTACT_UPDATED" with the jid in the bundle
                                        // lets other registered listeners refresh their view of
                                        // this contact.
                                        AppRegistry.listenerRegistry.dispatch(2,
                                                "CONTACT_UPDATED", arguments, null);
                                        messageBar = ui.toast.lib.core.widget.ActivityToast
                                                .create(PageProfailShow.this, new ui.toast.lib.core.widget.ToastStyle(), 1);

                                       ui.toast.lib.core.widget.ActivityToast notification = messageBar;
                                        notification.setText(getString(R.string.requestsent));
                                        notification.setDuration(2000);

                                        notification.setColor(Color.DKGRAY);

                                        notification.setFrameType(1);

                                        notification.setAnimationType(2);

                                        notification.show();
                                    } else {
                                        messageBar = ui.toast.lib.core.widget.ActivityToast
                                                .create(PageProfailShow.this, new ui.toast.lib.core.widget.ToastStyle(), 1);

                                        ui.toast.lib.core.widget.ActivityToast notification = messageBar;
                                        notification.setText(MeloDyTalkApp.getStringRes(R.string.Thepersonyouhavepreviouslyadded));
                                        notification.setDuration(2000);

                                        notification.setColor(Color.RED);

                                        notification.setFrameType(1);

                                        notification.setAnimationType(2);

                                        notification.show();
                                    }
                                } else {
                                    messageBar = ui.toast.lib.core.widget.ActivityToast
                                            .create(PageProfailShow.this, new ui.toast.lib.core.widget.ToastStyle(), 1);

                                    ui.toast.lib.core.widget.ActivityToast notification = messageBar;
                                    notification.setText(MeloDyTalkApp.getStringRes(R.string.Thepersonyouhavepreviouslyadded));
                                    notification.setDuration(2000);

                                    notification.setColor(Color.RED);

                                    notification.setFrameType(1);

                                    notification.setAnimationType(2);

                                    notification.show();
                                }

                                // The button is disabled after every outcome, so further taps
                                // cannot send another request.
                                addFriendButton.setEnabled(false);
                            }
                        });
                    }

                }
            }
        });
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
    }
    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Registers again with the same arguments as onCreate, so onEvent receives events whenever the
     * screen is in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppRegistry.listenerRegistry.addListener(this, 1500);
    }

    /**
     * Unregisters so rank events stop reaching this screen when it is not visible, and clears the
     * shared rank text so a stale rank is not shown later.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppRegistry.listenerRegistry.removeListener(this);
        MessagePacketListener.tmezInfo = "";


    }

    /**
     * Loads the contact's vCard off the main thread, then fills name, country, birthday and
     * organization, and writes or removes the cached avatar. The doInBackground result is 1 for a
     * loaded card and 0 for a failed one.
     */
    private class LoadVCardTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            // These views (but the status title, which onCreate also looks up for actionClick)
            // are looked up here rather than in onCreate, so this must run before onPostExecute
            // touches them.
            nameView = (TextView) findViewById(R.id.myname);
            addressView = (TextView) findViewById(R.id.addres);
            birthdayView = (TextView) findViewById(R.id.mylad);
            organizationView = (TextView) findViewById(R.id.frommy);
            statusTitleView = (TextView) findViewById(R.id.status_title);
            presenceView = (TextView) findViewById(R.id.status_icon);
            // Each field gets its own Wave spinner as a bottom drawable, with hand-set bounds for
            // the same reason as loadingDrawable, until onPostExecute removes it.
            nameSpinner = new Wave();
            nameSpinner.setBounds(0, 0, 50, 100);
            nameSpinner.setColor(getResources().getColor(R.color.white));
            addressSpinner = new Wave();
            addressSpinner.setBounds(0, 0, 50, 100);
            addressSpinner.setColor(getResources().getColor(R.color.white));
            birthdaySpinner = new Wave();
            birthdaySpinner.setBounds(0, 0, 50, 100);
            birthdaySpinner.setColor(getResources().getColor(R.color.white));
            organizationSpinner = new Wave();
            organizationSpinner.setBounds(0, 0, 50, 100);
            organizationSpinner.setColor(getResources().getColor(R.color.white));
            nameView.setCompoundDrawables(null, null, null, nameSpinner);
            addressView.setCompoundDrawables(null, null, null, addressSpinner);
            birthdayView.setCompoundDrawables(null, null, null, birthdaySpinner);
            organizationView.setCompoundDrawables(null, null, null, organizationSpinner);
            nameSpinner.start();
            addressSpinner.start();
            birthdaySpinner.start();
            organizationSpinner.start();
            progressBar.setVisibility(View.VISIBLE);

        }

        /**
         * Posts the update with a 1 ms delay on the main thread's handler and then again through
         * the service's runner. It removes every spinner, including the presence spinner on
         * friendNumberView, before filling the fields.
         */
        protected void onPostExecute(final Integer result) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    nameSpinner.stop();
                    addressSpinner.stop();
                    birthdaySpinner.stop();
                    organizationSpinner.stop();
                    nameView.setCompoundDrawables(null, null, null, null);
                    addressView.setCompoundDrawables(null, null, null, null);
                    birthdayView.setCompoundDrawables(null, null, null, null);
                    organizationView.setCompoundDrawables(null, null, null, null);
                    friendNumberView.setCompoundDrawables(null, null, null, null);
                    // avatarBytes stays null for a card without a photo or one that failed to
                    // load (result 0).
                    avatarBytes = vCard.getAvatar();
                    try {
                        melodyService.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The old cache file is deleted and the directory is created if
                                // needed before the new bytes are written. The finally block runs
                                // even after a write error.
                                if (avatarBytes != null) {
                                    String fileName = jid.replaceAll("/", "%");

                                    File imageCache = new File(StoragePaths.imageCacheDir);
                                    File file = new File(StoragePaths.imageCacheDir + "/" + fileName);

                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    if (!(imageCache.exists())) {
                                        imageCache.mkdirs();
                                    }

                                    FileOutputStream fos = null;
                                    try {
                                        fos = new FileOutputStream(StoragePaths.imageCacheDir + "/" + fileName);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        if (fos != null) {
                                            fos.write(avatarBytes);
                                            fos.close();
                                        }
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                        }
                                    } finally {
                                        // Picasso caches images by path, so without invalidate the
                                        // old picture at the same file name would keep showing.
                                        Picasso.with(PageProfailShow.this).invalidate(file);
                                        if (file.exists()) {
                                            try {
                                                if (!isFinishing()) {
                                                    Picasso.with(PageProfailShow.this).load(file)
                                                            .resize(100, 100)
                                                            .transform(new CircleTransformation())
                                                            .into(avatarView);
                                                }
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } else if (result == 1) {
                                    // A card with no photo also deletes the cached file, so the
                                    // default avatar shows here and on the next visit. A card that
                                    // failed to load keeps the avatar shown by onCreate.
                                    String fileName = jid.replaceAll("/", "%");
                                    File file = new File(StoragePaths.imageCacheDir + "/" + fileName);
                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    try {
                                        if (!isFinishing()) {
                                            Picasso.with(PageProfailShow.this)
                                                    .load(R.drawable.avatar_contact)
                                                    .resize(100, 100)
                                                    .transform(new CircleTransformation())
                                                    .into(avatarView);
                                        }
                                    }catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                }
                                    if(vCard.getNickName() != null){
                                        nameView.setText(vCard.getNickName());
                                    } else if(StringUtils.parseServer(jid).contains("conference")) {
                                        nameView.setText(StringUtils.parseResource(jid));
                                    } else {
                                        nameView.setText(StringUtils.parseName(jid));
                                    }

                                // Country, birthday and organization are only overwritten when the
                                // card has them, so missing fields keep their layout text.
                                if(vCard.getAddressFieldHome("CTRY") != null) {
                                    addressView.setText(vCard.getAddressFieldHome("CTRY"));
                                }

                                if(vCard.getField("BDAY") != null) {
                                    birthdayView.setText(vCard.getField("BDAY"));
                                }

                                if(vCard.getOrganization() != null) {
                                    organizationView.setText(vCard.getOrganization());
                                }

                            }
                        });
                    } catch (NullPointerException e) {
                        // A NullPointerException during the update is reported as a try-again
                        // toast instead of closing the screen.
                        Toast toast = Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG);
                        toast.show();
                        e.printStackTrace();
                    }
                }
            }, 1);


        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // A fresh card on every run. If loading throws, it stays empty, the result is 0, and
            // the null checks after it leave the fields unchanged.
            vCard = new VCard();
            try {
                // Loads from the current account's connection. Any exception from load, including
                // one caused by a missing connection, ends the task with result 0.
                vCard.load(melodyService.getConnection(MelodyService.currentJid), jid);
            } catch (Exception e) {
                // An unloaded card leaves the profile fields empty
                return 0;
            }

            return 1;

        }



    }

    /**
     * Gathers the contact's status text, presence, icon set and list of available resources in the
     * background, then shows them together with the bare address.
     */
    private class LoadPresenceTask extends AsyncTask<String, Void, Void> {
        private String statusMessage;
        private PresenceIcons presenceIcons;
        private Presence presence;
        private RosterEntry entry = null;
        private String resourceList;

        @Override
        protected void onPreExecute() {
            loadingDrawable.start();
        }

        @Override
        protected Void doInBackground(String... params) {

            // Contacts whose caps node contains the given marker also receive a normal message
            // carrying the property "Show_Frind" = 5, with the current time in milliseconds as its
            // packet id, sent from a separate thread.
            String capsNode = melodyService.getCapsNode(MelodyService.currentJid, jid);

            if(capsNode != null && capsNode.toLowerCase().contains("http://chat.example/caps_new")) {
                final Message message = new Message(jid,
                        Message.Type.normal);
                String id = System.currentTimeMillis() + "";


                message.setProperty("Show_Frind",5);
                message.setPacketID(id);

                Thread thread = new Thread() {
                    @Override
                    public void run() {

                        XMPPConnection connection = melodyService.getConnection(
                                MelodyService.currentJid);
                        if (connection != null && connection.getUser() != null) {
                            connection.sendPacket(message);
                        }
                    }
                };
                thread.start();
            }
            statusMessage = melodyService.getStatusText(MelodyService.currentJid, jid);
            // A null status becomes a single space so the status line is overwritten with a blank.
            if (statusMessage == null) {
                statusMessage = " ";
            }
            presenceIcons = melodyService.getPresenceIcons();
            presence = melodyService.getPresence(
                    MelodyService.currentJid, jid);
            // Lists the resource of each available presence, one per line. For example available
            // "phone" and "pc" give "phone\npc\n", and offline resources are left out.
            Iterator<Presence> presenceIterator = melodyService.getRoster(MelodyService.currentJid)
                    .getPresences(jid);
            resourceList = "";
            if (presenceIterator != null) {
                while (presenceIterator.hasNext()) {
                    Presence p = presenceIterator.next();
                    if(p.isAvailable()) {
                        resourceList += StringUtils.parseResource(p.getFrom()) + "\n";
                    }
                }
            }
            // If added to the user's roster, get the entry
            try {
                entry = melodyService.getRoster(MelodyService.currentJid).getEntry(jid);
            } catch(RuntimeException e) {
                e.printStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
            }

            if (entry != null) {
                entry.getType().name();
            } else {
                getString(R.string.Youarenotadded);
            }

            return null;
        }

        /**
         * Fills the status, icon, presence text, resource list and bare address. The loading
         * spinner is stopped here only when the presence text contains the offline string.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                melodyService.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {

                        statusTitleView.setText(statusMessage);
                        presenceIcon.setImageBitmap(presenceIcons.getPresenceIcon(presence));
                        presenceView.setText(presenceText(presence));
                        resourceField.setVisibility(View.VISIBLE);
                        emailField.setVisibility(View.VISIBLE);
                        resourceField.setText(resourceList);
                        emailField.setText(StringUtils.parseBareAddress(jid));

                        if(presenceText(presence).contains(getString(R.string.ofline))) {
                            loadingDrawable.stop();
                            friendNumberView.setCompoundDrawables(null, null, null, null);
                        }
                    }
                });
            } catch (NullPointerException e) {

                Toast toast = Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();
            }
        }

    }

    /**
     * Room-occupant counterpart of LoadPresenceTask. It reads the occupant's presence and status,
     * reads the occupant's real address when the room reveals it, then starts LoadVCardTask.
     */
    private class LoadRoomInfoTask extends AsyncTask<String, Void, Void> {
        private Presence presence;
        private String statusText;
        private PresenceIcons presenceIcons;
        private String roomJid;

        @Override
        protected void onPreExecute() {
            // Looked up again here because this task can run before any LoadVCardTask on the room
            // path.
            statusTitleView = (TextView) findViewById(R.id.status_title);
            presenceView = (TextView) findViewById(R.id.status_icon);
        }

        @Override
        protected Void doInBackground(String... params) {
            presenceIcons = melodyService.getPresenceIcons();
            String capsNode = melodyService.getCapsNode(MelodyService.currentJid, jid);
            // Same caps-node check and "Show_Frind" message as LoadPresenceTask.
            if(capsNode != null && capsNode.toLowerCase().contains("http://chat.example/caps_new")) {

                final Message message = new Message(jid,
                        Message.Type.normal);
                String id = System.currentTimeMillis() + "";
                message.setType(Message.Type.normal);
                message.setProperty("Show_Frind",5);
                message.setPacketID(id);
                Thread thread = new Thread() {
                    @Override
                    public void run() {

                        XMPPConnection connection = melodyService.getConnection(
                                MelodyService.currentJid);
                        if (connection != null && connection.getUser() != null) {
                            connection.sendPacket(message);
                        }
                    }
                };
                thread.start();
            }



            melodyService.getRoster(MelodyService.currentJid).getPresences(jid);
            try {
                melodyService.getRoster(MelodyService.currentJid).getEntry(jid);

            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {

                e.printStackTrace();
            }

            String bareAddress = StringUtils.parseName(jid) + "@"
                    + StringUtils.parseServer(jid);

            presence = melodyService.getPresence(
                    MelodyService.currentJid, jid);
            statusText = melodyService.getStatusText(MelodyService.currentJid, jid);

            // The occupant's room address, unless the "muc#user" item below names a real jid.
            roomJid = jid;
            MUCUser mucUser = (MUCUser) melodyService.getPresence(
                    MelodyService.currentJid, jid)
                    .getExtension("x", "http://jabber.org/protocol/muc#user");

            if(mucUser != null) {
                MUCUser.Item item = mucUser.getItem();
                String affiliation = item.getAffiliation();
                String realJid = item.getJid();
                String role = item.getRole();

                String affiliationString = "";

                // Affiliations map to localized strings, and "none" reuses the participant string.
                // Unmatched values leave the string empty.
                if (affiliation.equals("owner")) {
                    affiliationString = getString(R.string.owner);
                }

                if (affiliation.equals("admin")) {
                    affiliationString = getString(R.string.admin);
                }

                if (affiliation.equals("member")) {
                    affiliationString = getString(R.string.member);
                }

                if (affiliation.equals("none")) {
                    affiliationString = getString(R.string.participant);
                }

                String roleString = "";

                if (role.equals("participant")) {
                    roleString = getString(R.string.participant);
                }

                if (role.equals("moderator")) {
                    roleString = getString(R.string.moderator);
                }

                if (role.equals("visitor")) {
                    roleString = getString(R.string.visitor);
                }
                String both = "";
                if (affiliation != null && role != null) {
                    both = " " + affiliationString
                        + "/" + roleString;
                }

                // A real address longer than three characters replaces the room address. For
                // example a realJid of "alice@host/pc" makes roomJid that address.
                if (realJid != null && realJid.length() > 3) {
                    roomJid = realJid;
                } else {
                    roomJid = jid;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            try {
                   runOnUiThread(new Runnable() {
                    @Override
                        public void run() {

                        // Resource and address are shown only when roomJid is no longer a
                        // conference address, that is when the room revealed the real jid. For
                        // "alice@host/pc" the fields show "pc" and "alice@host".
                        if (!(StringUtils.parseServer(roomJid).contains("conference"))) {
                            resourceField.setVisibility(View.VISIBLE);
                            emailField.setVisibility(View.VISIBLE);
                            resourceField.setText(StringUtils.parseResource(roomJid));
                            emailField.setText(StringUtils.parseBareAddress(roomJid));
                        }
                        statusTitleView.setText(statusText);
                        presenceIcon.setImageBitmap(presenceIcons.getPresenceIcon(presence));
                        presenceView.setText(presenceText(presence));
                        }
                });
            } catch (NullPointerException e) {
                Toast toast = Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();
            }
            // The vCard is loaded only after the room info is shown, so occupants also get name,
            // avatar and other fields through the same code as contacts.
            new LoadVCardTask().execute();
        }
    }

    /**
     * Sends a software-version query to the contact's resources and returns the first answer, or
     * null.
     */
    private class RequestVersionTask extends AsyncTask<Void, Void, IQ> {

        @Override
        protected void onPreExecute() {
            versionSpinner = new Wave();
            // Spinner bounds are set by hand, 100 x 100, and it is started before the query is
            // sent.
            versionSpinner.setBounds(0, 0, 100, 100);
            versionSpinner.setColor(getResources().getColor(R.color.colorPrimary));
            versionSpinner.start();

        }

        /**
         * Stops the spinner, then uses the formatted version text for a RESULT reply and the
         * unknown string for an error reply or no reply.
         */
        protected void onPostExecute(IQ result) {
            versionSpinner.stop();
            try {
                if (result != null) {
                    if (result.getType() == IQ.Type.RESULT) {
                        Version version = (Version) result;
                        String versionString = versionText(version);

                    } else {
                        String versionString = getString(R.string.unknown);
                    }
                } else {
                    String versionString = getString(R.string.unknown);
                }
            } catch (NullPointerException e) {
                Toast toast = Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();
            }
        }

        @Override
        protected IQ doInBackground(Void... params) {
            Iterator<Presence> presenceIterator = melodyService.getRoster(
                    MelodyService.currentJid).getPresences(jid);
            // The loop returns on its first pass, so only the first listed resource is queried
            // unless its reply is not an IQ, in which case the next resource is tried.
            while (presenceIterator.hasNext()) {
                Presence p = presenceIterator.next();
                Version version = new Version();
                String id = System.currentTimeMillis() + "";
                version.setPacketID(id);
                version.setType(IQ.Type.GET);
                version.setTo(p.getFrom());

                // The collector, filtered by the packet id built from the current time, is created
                // before sending so a fast reply is not missed.
                PacketCollector collector = melodyService.getConnection(
                        MelodyService.currentJid).createPacketCollector(new PacketIDFilter(
                        version.getPacketID()));

                melodyService.getConnection(
                        MelodyService.currentJid).sendPacket(version);

                try {
                    // Waits at most 500 ms; nextResult returns null on timeout, which
                    // onPostExecute shows as unknown. The finally block always cancels the
                    // collector so it stops collecting packets.
                    return (IQ) collector.nextResult(500);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                } finally {
                    collector.cancel();
                }

            }
            return null;
        }

    }
}
