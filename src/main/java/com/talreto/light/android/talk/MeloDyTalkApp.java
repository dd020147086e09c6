/*
 * Application subclass that stores itself in a static field, so getAppContext and getStringRes
 * work from anywhere. onCreate attaches MelodyService, loads the default preferences and clears an
 * expired message colour. It then registers the activity tracker and fills every AppRegistry
 * field, seeding chatController with one entry per blocked key. Static helpers build display names
 * from contacts or jids and delete the cache directory.
 */
package com.talreto.light.android.talk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.talreto.light.android.Chats.ChatEntryList;
import com.talreto.light.android.Chats.ChatRoomList;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.room.EntryIndex;
import com.talreto.light.chat.AutoAwayCallbacks;
import com.talreto.light.chat.roster.store.ContactStore;
import com.talreto.light.chatlist.Contact;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class MeloDyTalkApp extends Application {

    private static MeloDyTalkApp instance;

    public static String currentAccount;
    AutoAwayCallbacks activityTracker;

    public MeloDyTalkApp() {
        super();
        // Assigned in the constructor, which runs before onCreate, so getAppContext returns this
        // instance as soon as the application object exists.
        instance = this;
    }

    public static String getStringRes(int id){
        return getAppContext().getString(id);
    }
    /**
     * Assigned in onCreate; resetColorIfExpired reads it, so it must run after that assignment.
     */
    private static SharedPreferences preferences;

    /**
     * A contact name longer than one character wins. Otherwise, a jid containing "conference" is
     * shown by its local part when parseResource returns "", and other jids are shown unchanged.
     */
    public static String getDisplayName(Contact contact, String jid){

        String displayName;

        if(contact != null && contact.name!=null && contact.name.length()>1){
            displayName = contact.name;
        }
        else{
            if (jid.contains("conference")) {
                if (org.jivesoftware.smack.util.StringUtils.parseResource(jid) == "") {
                    displayName = org.jivesoftware.smack.util.StringUtils.parseName(jid);
                }else if (org.jivesoftware.smack.util.StringUtils.parseResource(jid) != "")
                {
                    displayName = org.jivesoftware.smack.util.StringUtils.parseResource(jid + "/" +""+org.jivesoftware.smack.util.StringUtils.parseName(jid));
                }
                else {
                    displayName = jid;
                }
            }else{
                displayName=jid;
            }
        }

        return displayName;
    }

    public static String getContactDisplayName(com.talreto.light.roster.Contact contact, String jid){

        String displayName;

        // A displayName of at least two characters is used as is; otherwise the name is derived
        // from the contact's jid, or from the jid argument when contact is null.
        if(contact != null) {

            if(contact.displayName == null || contact.displayName.length()<2) {
                if (contact.jid.contains("conference")) {
                    if (org.jivesoftware.smack.util.StringUtils.parseResource(contact.jid) == "") {
                        displayName = org.jivesoftware.smack.util.StringUtils.parseName(contact.jid);
                    }else {
                        displayName = org.jivesoftware.smack.util.StringUtils.parseResource(contact.jid + "/" + "" + org.jivesoftware.smack.util.StringUtils.parseName(jid));
                    }
                }

                else {
                    displayName = contact.jid;
                }
            }
            else{
                    displayName = contact.displayName;
            }
        }
        else{
            if (jid.contains("conference") && org.jivesoftware.smack.util.StringUtils.parseResource(jid) == "") {
                displayName = org.jivesoftware.smack.util.StringUtils.parseName(jid);
            }
            else if (jid.contains("conference") && org.jivesoftware.smack.util.StringUtils.parseResource(jid) != "") {
                displayName = org.jivesoftware.smack.util.StringUtils.parseResource(jid + "/" + "" + org.jivesoftware.smack.util.StringUtils.parseName(jid));
            }
            else {
                displayName = jid;
            }
        }

        return displayName;
    }

    public static void clearCache(Context context){
        try {
            // Deletes the cache directory and everything inside it; any exception is printed, not
            // rethrown.
            deleteRecursive(context.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works depth first, deleting children before their directory. It stops at the first child
     * that fails, leaving the remaining entries, and returns false for null or for a path that is
     * neither file nor directory.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory())
        {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                if (!success)
                {
                    return false;
                }
            }
            return fileOrDirectory.delete();
        }
        else if(fileOrDirectory != null && fileOrDirectory.isFile()){
            return fileOrDirectory.delete();
        }

        return false;
    }

    public static Context getAppContext(){
        return instance;
    }
    public void resetColorIfExpired(){
        // The default "@" means no colour is set; any value without "@" is treated as holding an
        // expiry date after a '/'.
        String color = preferences.getString("msgcolornew","@");
        if(!color.contains("@")){
            // The stored value must contain a '/'; otherwise index 1 is out of bounds and the
            // exception is not caught here.
            String expDate = color.split("\\/")[1];
            Date nowDate = new Date();

            String date2 = new SimpleDateFormat("MM:dd:yyyy", Locale.US).format(nowDate);

            SimpleDateFormat sdf = new SimpleDateFormat("MM:dd:yyyy");
            Date date1 = new Date();

            Date dateObj = new Date();
            try {
                // Today is formatted and parsed back to drop the time of day. On the expiry day
                // itself, dateObj equals date1, so the colour is kept until the following day.
                dateObj = sdf.parse(date2);

                date1 = sdf.parse(expDate);

                if(dateObj.after(date1)){
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("msgcolornew","@");
                    editor.apply();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MelodyService.attach(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        resetColorIfExpired();
        // track activity lifecycle and memory callbacks
        activityTracker = new AutoAwayCallbacks(); // create the activity tracking instance
        // registerActivityLifecycleCallbacks exists only from API 14, so the tracker is registered
        // only on those versions.
        if(Build.VERSION.SDK_INT >= 14) {
            registerActivityLifecycleCallbacks(activityTracker);// register it with the application instance
            registerComponentCallbacks(activityTracker);
        }

        new HashMap<>();

        // initialize application registry
        AppRegistry.listenerRegistry = new ListenerRegistry();
        // Each AppRegistry field is created here before any of them is used; chatController must
        // exist before the blocked-user loop below.
        AppRegistry.contactRoster = new ContactRoster();
        AppRegistry.contactStore = new ContactStore();
        AppRegistry.roomManager = new EntryIndex();
        AppRegistry.chatController = new ChatEntryList();
        AppRegistry.messageController = new ChatRoomList();
        // the users blocked before: prefs com.MeloDyTalk.block hold "jid_" + each one's key
        for (String blockedKey : getSharedPreferences("com.MeloDyTalk.block", MODE_PRIVATE).getAll().keySet()) {
            com.talreto.light.android.Chats.ChatEntry blocked = new com.talreto.light.android.Chats.ChatEntry();
            // Removes the first four characters without checking the prefix, so "jid_abc" becomes
            // "abc", and a key shorter than four characters throws.
            blocked.key = blockedKey.substring("jid_".length());
            AppRegistry.chatController.add(blocked);
        }

        AppRegistry.contactRoster.sortContacts(false);

        // Created without a looper argument inside onCreate, so it is bound to the main thread's
        // looper.
        AppRegistry.mainHandler= new Handler();

        new com.talreto.light.chat.AvatarLoader(this);


    }
}
