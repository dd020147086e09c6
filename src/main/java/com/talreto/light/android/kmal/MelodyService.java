package com.talreto.light.android.kmal;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ChatContact;
import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.android.receivers.ConnectivityReceiver;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.chat.ConnectionNotifier;
import com.talreto.light.chat.LabelValue;
import com.talreto.light.chat.PresenceIcons;
import com.talreto.light.chat.listeners.AccountConnectionListener;
import com.talreto.light.chatlist.Contact;
import com.talreto.light.xmpp.listeners.FileTransferRequestListener;
import com.talreto.light.xmpp.listeners.InvitationReceiver;
import com.talreto.light.xmpp.listeners.MessagePacketListener;
import com.talreto.light.xmpp.listeners.MucParticipantListener;
import com.talreto.light.xmpp.listeners.PingResponder;
import com.talreto.light.xmpp.listeners.RosterPresenceListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.Ping;
import org.jivesoftware.smackx.packet.ReceiptExtension;
import org.jivesoftware.smackx.provider.PingProvider;
import org.jivesoftware.smackx.provider.ReceiptExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The XMPP service: logs the enabled accounts of the account table in (Smack), registers the
 * packet listeners on each connection, and keeps rooms, roster access, presence, the chat
 * message cache, unread counts and a few app-wide values.
 * <p>
 * getInstance() is used as a Context long before the system creates the Service: the
 * application attaches an early instance to itself (attach), and the Service's onCreate makes
 * itself the instance. All state is static, so both instances see the same values.
 */
public class MelodyService extends Service {

    private static final String TAG = "MelodyService";
    private static final String CAPS_NAMESPACE = "http://jabber.org/protocol/caps";
    // The app's own client node (XEP-0115), the one ClientIcons shows with the app icon.
    private static final String CAPS_NODE = "http://chat.example/caps_new";

    private static MelodyService instance;
    private static MelodyService appInstance;

    /** The account (bare jid) in use. */
    public static String currentJid = "";
    /** The VIP banner text, from the server account's "vip" message. */
    public static String vipMessage = "";
    public static boolean vipSoundPlayed = false;
    /** The room where the radio plays; "" when none. */
    public static String radioRoom = "";

    public static final Map<String, XMPPConnection> connections =
            Collections.synchronizedMap(new HashMap<String, XMPPConnection>());
    /** The presence saved by auto-away, restored when the user returns. */
    public static Presence savedPresence;
    /** True while auto-away has replaced the user's presence. */
    public static boolean autoAway = false;
    public static final List<FileTransferRequest> fileTransferRequests =
            Collections.synchronizedList(new ArrayList<FileTransferRequest>());

    private static final Map<String, AccountConnectionListener> connectionListeners =
            Collections.synchronizedMap(new HashMap<String, AccountConnectionListener>());
    private static final Map<String, Map<String, MultiUserChat>> mucRooms =
            Collections.synchronizedMap(new HashMap<String, Map<String, MultiUserChat>>());
    private static final Map<String, Map<String, LabelValue>> rejoinInfos =
            Collections.synchronizedMap(new HashMap<String, Map<String, LabelValue>>());
    private static final Map<String, List<ChatContact>> chatMessages =
            Collections.synchronizedMap(new HashMap<String, List<ChatContact>>());
    private static final Map<String, Integer> pendingBadges =
            Collections.synchronizedMap(new HashMap<String, Integer>());
    private static final Map<String, ChatState> chatStates =
            Collections.synchronizedMap(new HashMap<String, ChatState>());
    private static final Map<String, SipManager> sipManagers =
            Collections.synchronizedMap(new HashMap<String, SipManager>());
    private static final Set<String> connecting = new HashSet<String>();
    private static final List<String> jidList = Collections.synchronizedList(new ArrayList<String>());
    private static final Hashtable<String, Bitmap> avatars = new Hashtable<String, Bitmap>();
    private static final Hashtable<String, Bitmap> thumbnails = new Hashtable<String, Bitmap>();
    private static String activeChat = "";
    private static PresenceIcons presenceIcons;
    private static Handler mainHandler;
    private static boolean providersAdded = false;

    private ConnectivityReceiver connectivityReceiver;

    public static synchronized MelodyService getInstance() {
        if (instance == null) {
            instance = new MelodyService();
        }
        return instance;
    }

    /**
     * Makes getInstance() a working Context on the application's context; called once from the
     * application's onCreate.
     */
    public static synchronized void attach(Context context) {
        MelodyService service = getInstance();
        if (service.getBaseContext() == null) {
            Context app = context.getApplicationContext();
            service.attachBaseContext(app != null ? app : context);
            appInstance = service;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (MelodyService.class) {
            instance = this;
        }
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connectAllAccounts();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        disconnect();
        synchronized (MelodyService.class) {
            if (instance == this && appInstance != null) {
                instance = appInstance;
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ---- connection ----

    public XMPPConnection getConnection(String account) {
        return connections.get(account);
    }

    public Collection<XMPPConnection> getConnections() {
        synchronized (connections) {
            return new ArrayList<XMPPConnection>(connections.values());
        }
    }

    /** Whether the account in use is logged in. */
    public boolean isConnected() {
        return isConnected(currentJid);
    }

    public boolean isConnected(String account) {
        XMPPConnection connection = connections.get(account);
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    public boolean isAnyConnected() {
        for (XMPPConnection connection : getConnections()) {
            if (connection.isConnected() && connection.isAuthenticated()) {
                return true;
            }
        }
        return false;
    }

    public void connect() {
        connectAllAccounts();
    }

    /**
     * Logs every enabled account in that is not logged in yet; off the main thread (a new
     * thread when called on it).
     */
    public void connectAllAccounts() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = getContentResolver().query(MelodyProvider.accountUri, null,
                        "enabled = '1'", null, null);
                if (cursor == null) {
                    return;
                }
                List<ContentValues> rows = new ArrayList<ContentValues>();
                while (cursor.moveToNext()) {
                    ContentValues row = new ContentValues();
                    for (String column : new String[]{"jid", "password", "resource", "server", "port"}) {
                        int index = cursor.getColumnIndex(column);
                        row.put(column, index < 0 ? null : cursor.getString(index));
                    }
                    rows.add(row);
                }
                cursor.close();
                for (ContentValues row : rows) {
                    connectAccount(row);
                }
            }
        });
    }

    private void connectAccount(ContentValues row) {
        String jid = row.getAsString("jid");
        if (jid == null || jid.trim().length() == 0) {
            return;
        }
        final String account = jid.trim();
        synchronized (connecting) {
            if (isConnected(account) || !connecting.add(account)) {
                return;
            }
        }
        if (currentJid.length() == 0 || !isConnected(currentJid)) {
            currentJid = account;
        }
        XMPPConnection connection = null;
        try {
            SplashActivity.showLoading(this, account);
            post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.showProgress();
                }
            });
            addProviders();
            String domain = StringUtils.parseServer(account);
            String server = row.getAsString("server");
            if (server == null || server.trim().length() == 0) {
                server = domain;
            }
            int port = 5222;
            try {
                port = Integer.parseInt(row.getAsString("port").trim());
            } catch (Exception e) {
            }
            String resource = row.getAsString("resource");
            if (resource == null || resource.trim().length() == 0) {
                resource = "Android";
            }
            ConnectionConfiguration config = new ConnectionConfiguration(server.trim(), port, domain);
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            config.setSASLAuthenticationEnabled(true);
            config.setReconnectionAllowed(false);
            config.setSendPresence(false);
            connection = new XMPPConnection(config);
            connection.connect();
            connection.login(StringUtils.parseName(account), row.getAsString("password"), resource.trim());

            registerListeners(account, connection);
            AccountConnectionListener listener = new AccountConnectionListener(account);
            connection.addConnectionListener(listener);
            connectionListeners.put(account, listener);
            connections.put(account, connection);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Presence presence = storedPresence(prefs);
            setPresenceForAll(account, presence.getStatus(), presence.getMode().name(), 0);
            rejoinRooms(account, connection, prefs);

            final String online = getString(R.string.online);
            post(new Runnable() {
                @Override
                public void run() {
                    SplashActivity.showStatus(MelodyService.this, online);
                    MainActivity.updateStatusIcon();
                }
            });
            ConnectionNotifier.updateNotification(this, getConnectionStatus());
            sendBroadcast(new Intent("com.talreto.light.android.UPDATE"));
            // event 7: the friends and rooms tabs load the roster and the room list from the server
            AppRegistry.listenerRegistry.dispatch(7, "", new Bundle(), null);
        } catch (Exception e) {
            Log.e(TAG, "login " + account + ": " + e);
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            if (connection != null && connections.get(account) != connection) {
                connection.disconnect();
            }
            // done with this attempt before the error is shown, so a retry is not taken for it
            synchronized (connecting) {
                connecting.remove(account);
            }
            Intent error = new Intent("com.talreto.light.android.ERROR");
            error.putExtra("error", message);
            sendBroadcast(error);
            SplashActivity.showError(account, message);
        } finally {
            synchronized (connecting) {
                connecting.remove(account);
            }
        }
    }

    /** The per-connection listeners, after login. */
    private void registerListeners(String account, XMPPConnection connection) {
        connection.addPacketListener(new MessagePacketListener(this, connection, account),
                new PacketTypeFilter(Message.class));

        Roster roster = connection.getRoster();
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        final RosterPresenceListener rosterListener = new RosterPresenceListener(account);
        roster.addRosterListener(rosterListener);
        // Smack's roster does not pass subscription requests on; they reach the listener here.
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                rosterListener.presenceChanged((Presence) packet);
            }
        }, new AndFilter(new PacketTypeFilter(Presence.class), new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return ((Presence) packet).getType() == Presence.Type.subscribe;
            }
        }));

        MultiUserChat.addInvitationListener(connection, new InvitationReceiver(account));

        ServiceDiscoveryManager discovery = ServiceDiscoveryManager.getInstanceFor(connection);
        if (discovery == null) {
            discovery = new ServiceDiscoveryManager(connection);
        }
        discovery.addFeature(Ping.NAMESPACE);
        discovery.addFeature(ReceiptExtension.NAMESPACE);

        new FileTransferManager(connection).addFileTransferListener(new FileTransferRequestListener());

        connection.addPacketListener(new PingResponder(connection),
                new AndFilter(new PacketTypeFilter(Ping.class), new IQTypeFilter(IQ.Type.GET)));

        // Every presence the app sends names its client node.
        connection.addPacketInterceptor(new PacketInterceptor() {
            @Override
            public void interceptPacket(Packet packet) {
                if (((Presence) packet).getType() == Presence.Type.available
                        && packet.getExtension("c", CAPS_NAMESPACE) == null) {
                    packet.addExtension(new CapsExtension(CAPS_NODE));
                }
            }
        }, new PacketTypeFilter(Presence.class));
    }

    private static synchronized void addProviders() {
        if (providersAdded) {
            return;
        }
        ProviderManager providers = ProviderManager.getInstance();
        providers.addIQProvider(Ping.ELEMENT, Ping.NAMESPACE, new PingProvider());
        providers.addExtensionProvider(ReceiptExtension.REQUEST, ReceiptExtension.NAMESPACE, new ReceiptExtensionProvider());
        providers.addExtensionProvider(ReceiptExtension.RECEIVED, ReceiptExtension.NAMESPACE, new ReceiptExtensionProvider());
        providers.addExtensionProvider("c", CAPS_NAMESPACE, new CapsExtension(null));
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        providersAdded = true;
    }

    /** Joins again the rooms joined before the connection was lost. */
    private void rejoinRooms(String account, XMPPConnection connection, SharedPreferences prefs) {
        List<LabelValue> rooms;
        Map<String, LabelValue> infos = getRejoinInfos(account);
        synchronized (infos) {
            rooms = new ArrayList<LabelValue>(infos.values());
        }
        for (LabelValue room : rooms) {
            String roomJid = room.getName();
            MultiUserChat muc = new MultiUserChat(connection, roomJid);
            muc.addParticipantStatusListener(new MucParticipantListener(account, roomJid));
            getMucRooms(account).put(roomJid, muc);
            DiscussionHistory history = new DiscussionHistory();
            history.setMaxStanzas(0);
            try {
                join(muc, room.getValue(), room.getLabel(), history, 10000, storedPresence(prefs), prefs);
            } catch (Exception e) {
                Log.e(TAG, "rejoin " + roomJid + ": " + e);
                getMucRooms(account).remove(roomJid);
            }
        }
    }

    public void disconnect() {
        for (String account : new ArrayList<String>(connections.keySet())) {
            disconnectAccount(account);
        }
    }

    /** Closes every connection but keeps it, so the network's return reconnects the accounts. */
    public void disconnectAll() {
        for (String account : new ArrayList<String>(connections.keySet())) {
            getMucRooms(account).clear();
            final XMPPConnection connection = connections.get(account);
            if (connection != null) {
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        connection.disconnect();
                    }
                });
            }
        }
    }

    public void disconnectAccount(String account) {
        final XMPPConnection connection = connections.remove(account);
        connectionListeners.remove(account);
        getMucRooms(account).clear();
        if (connection != null) {
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            });
        }
    }

    public String getConnectionStatus() {
        return getString(isAnyConnected() ? R.string.online : R.string.NotConnected);
    }

    public AccountConnectionListener getConnectionListener(String account) {
        return connectionListeners.get(account);
    }

    /** Re-reads the account in use and tells the screens to update. */
    public void refresh() {
        Cursor cursor = getContentResolver().query(MelodyProvider.accountUri, null, "enabled = '1'", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && !isConnected(currentJid)) {
                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                if (jid != null) {
                    currentJid = jid.trim();
                }
            }
            cursor.close();
        }
        sendBroadcast(new Intent("com.talreto.light.android.UPDATE"));
    }

    // ---- threads ----

    public void post(Runnable runnable) {
        synchronized (MelodyService.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(runnable);
    }

    public void runOnMainThread(Runnable runnable) {
        post(runnable);
    }

    private static void runInBackground(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
    }

    // ---- rooms ----

    /** Room jid to MultiUserChat of the account's rooms. */
    public Map<String, MultiUserChat> getMucRooms(String account) {
        synchronized (mucRooms) {
            Map<String, MultiUserChat> rooms = mucRooms.get(account);
            if (rooms == null) {
                rooms = Collections.synchronizedMap(new HashMap<String, MultiUserChat>());
                mucRooms.put(account, rooms);
            }
            return rooms;
        }
    }

    /** Room jid to LabelValue(room jid, nickname, password): the rooms to join after a reconnect. */
    public Map<String, LabelValue> getRejoinInfos(String account) {
        synchronized (rejoinInfos) {
            Map<String, LabelValue> rooms = rejoinInfos.get(account);
            if (rooms == null) {
                rooms = Collections.synchronizedMap(new HashMap<String, LabelValue>());
                rejoinInfos.put(account, rooms);
            }
            return rooms;
        }
    }

    public void leaveGroupChat(String account, String roomJid) {
        getRejoinInfos(account).remove(roomJid);
        MultiUserChat muc = getMucRooms(account).remove(roomJid);
        if (muc != null && muc.isJoined()) {
            muc.leave();
        }
    }

    public List<String> getJidList() {
        return jidList;
    }

    /**
     * Joins the room with the given presence's status and mode, and the user's message colour
     * ("msgcolornew") and emblem ("nawrsimage") from prefs as properties on every presence sent
     * to the room. Each occupant presence is passed to the room's participant listener as a
     * status change.
     */
    public static void join(MultiUserChat muc, String nickname, String password, DiscussionHistory history,
                            long timeout, final Presence presence, final SharedPreferences prefs) throws XMPPException {
        muc.addPresenceInterceptor(new PacketInterceptor() {
            @Override
            public void interceptPacket(Packet packet) {
                Presence outgoing = (Presence) packet;
                if (outgoing.getType() != Presence.Type.available) {
                    return;
                }
                // only the join presence carries the MUC extension
                if (outgoing.getExtension("x", "http://jabber.org/protocol/muc") != null) {
                    outgoing.setStatus(presence.getStatus());
                    outgoing.setMode(presence.getMode());
                }
                String colour = prefs.getString("msgcolornew", null);
                if (colour != null) {
                    outgoing.setProperty("msgcolornew", colour);
                }
                String emblem = prefs.getString("nawrsimage", null);
                if (emblem != null) {
                    outgoing.setProperty("nawrsimage", emblem);
                }
            }
        });
        String account = null;
        synchronized (mucRooms) {
            for (Map.Entry<String, Map<String, MultiUserChat>> rooms : mucRooms.entrySet()) {
                if (rooms.getValue().get(muc.getRoom()) == muc) {
                    account = rooms.getKey();
                }
            }
        }
        final MucParticipantListener statusListener = new MucParticipantListener(account, muc.getRoom());
        muc.addParticipantListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (((Presence) packet).getType() == Presence.Type.available) {
                    statusListener.statusChanged(packet.getFrom());
                }
            }
        });
        try {
            muc.join(nickname, password, history, timeout);
        } catch (XMPPException e) {
            // A taken nickname: the callers read code 999 as "this name is already in the room".
            if (e.getXMPPError() != null && "conflict".equals(e.getXMPPError().getCondition())) {
                throw new XMPPException("999 " + e.getMessage(), e.getXMPPError());
            }
            throw e;
        }
    }

    // ---- roster and presence ----

    public Roster getRoster(String account) {
        XMPPConnection connection = connections.get(account);
        return connection == null ? null : connection.getRoster();
    }

    /** The presence of a room occupant (room@service/nick) or of a roster contact; never null. */
    public Presence getPresence(String account, String jid) {
        boolean full = StringUtils.parseResource(jid).length() > 0;
        if (full) {
            MultiUserChat muc = getMucRooms(account).get(StringUtils.parseBareAddress(jid));
            if (muc != null) {
                Presence presence = muc.getOccupantPresence(jid);
                if (presence != null) {
                    return presence;
                }
            }
        }
        Roster roster = getRoster(account);
        if (roster != null) {
            return full ? roster.getPresenceResource(jid) : roster.getPresence(jid);
        }
        return new Presence(Presence.Type.unavailable);
    }

    /** Available 1, xa 2, away 3, chat 4, dnd 5; unavailable 6. */
    public int getPresenceStatus(Presence presence) {
        if (presence == null || !presence.isAvailable()) {
            return 6;
        }
        Presence.Mode mode = presence.getMode();
        if (mode == Presence.Mode.chat) {
            return 4;
        }
        if (mode == Presence.Mode.away) {
            return 3;
        }
        if (mode == Presence.Mode.xa) {
            return 2;
        }
        if (mode == Presence.Mode.dnd) {
            return 5;
        }
        return 1;
    }

    public String getStatusText(String account, String jid) {
        return getPresence(account, jid).getStatus();
    }

    public String getSubscription(String account, String jid) {
        Roster roster = getRoster(account);
        RosterEntry entry = roster == null ? null : roster.getEntry(jid);
        return entry == null ? "none" : entry.getType().name();
    }

    /** The client node (XEP-0115) of the contact's presence, or null. */
    public String getCapsNode(String account, String jid) {
        PacketExtension caps = getPresence(account, jid).getExtension("c", CAPS_NAMESPACE);
        return caps instanceof CapsExtension ? ((CapsExtension) caps).node : null;
    }

    public PresenceIcons getPresenceIcons() {
        synchronized (MelodyService.class) {
            if (presenceIcons == null) {
                presenceIcons = new PresenceIcons(this);
            }
            return presenceIcons;
        }
    }

    public void setChatState(String jid, ChatState state) {
        chatStates.put(jid, state);
    }

    /**
     * Adds the contact (approving its request and asking for its presence) or renames it when it
     * is in the roster already.
     */
    public void saveRosterEntry(final String account, final String jid, final String name, final String group) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                XMPPConnection connection = connections.get(account);
                Roster roster = getRoster(account);
                if (roster == null || connection.getUser() == null) {
                    return;
                }
                RosterEntry entry = roster.getEntry(jid);
                try {
                    if (entry != null && entry.getStatus() != null) {
                        // Smack 3.2.1's setName repeats a pending entry's "ask", which the server refuses.
                        RosterPacket.Item item = new RosterPacket.Item(jid, name);
                        for (RosterGroup rosterGroup : entry.getGroups()) {
                            item.addGroupName(rosterGroup.getName());
                        }
                        RosterPacket rename = new RosterPacket();
                        rename.setType(IQ.Type.SET);
                        rename.addRosterItem(item);
                        connection.sendPacket(rename);
                    } else if (entry != null) {
                        entry.setName(name);
                    } else {
                        Presence subscribed = new Presence(Presence.Type.subscribed);
                        subscribed.setTo(jid);
                        connection.sendPacket(subscribed);
                        roster.createEntry(jid, name, group == null || group.length() == 0 ? null : new String[]{group});
                    }
                } catch (XMPPException e) {
                    Log.e(TAG, "roster " + jid + ": " + e);
                }
            }
        });
    }

    public void removeRosterEntry(final String account, final String jid) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Roster roster = getRoster(account);
                RosterEntry entry = roster == null ? null : roster.getEntry(jid);
                if (entry == null) {
                    return;
                }
                // Smack 3.2.1's removeEntry repeats a pending entry's "ask", which the server refuses.
                RosterPacket.Item item = new RosterPacket.Item(jid, null);
                item.setItemType(RosterPacket.ItemType.remove);
                RosterPacket remove = new RosterPacket();
                remove.setType(IQ.Type.SET);
                remove.addRosterItem(item);
                connections.get(account).sendPacket(remove);
            }
        });
    }

    /** Takes the chat off the unread list: its unread count becomes 0. */
    public void removeContact(String account, String jid, Activity activity) {
        removePendingItem(account, jid);
        Contact contact = AppRegistry.contactStore.find(jid);
        if (contact != null) {
            contact.unreadCount = 0;
            AppRegistry.contactStore.update(contact);
        }
        ContentValues values = new ContentValues();
        values.put("cot", 0);
        activity.getContentResolver().update(MelodyProvider.messageUri, values, "jid = ?", new String[]{jid});
    }

    // ---- own presence ----

    /** Sends the status text with the stored mode. */
    public void setStatus(String statusText) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setPresenceForAll(statusText, prefs.getString("currentMode", Presence.Mode.available.name()), 0);
    }

    public void setPresenceForAll(String status, String modeName, int priority) {
        for (String account : new ArrayList<String>(connections.keySet())) {
            setPresenceForAll(account, status, modeName, priority);
        }
    }

    /** Sends the presence on the account's connection and to its joined rooms. */
    public void setPresenceForAll(String account, String status, String modeName, int priority) {
        XMPPConnection connection = connections.get(account);
        if (connection == null || connection.getUser() == null) {
            return;
        }
        Presence.Mode mode = Presence.Mode.valueOf(modeName);
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus(status);
        presence.setMode(mode);
        presence.setPriority(priority);
        connection.sendPacket(presence);
        List<MultiUserChat> rooms;
        Map<String, MultiUserChat> joined = getMucRooms(account);
        synchronized (joined) {
            rooms = new ArrayList<MultiUserChat>(joined.values());
        }
        for (MultiUserChat muc : rooms) {
            if (muc.isJoined()) {
                muc.changeAvailabilityStatus(status, mode);
            }
        }
    }

    private static Presence storedPresence(SharedPreferences prefs) {
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus(prefs.getString("currentStatus", ""));
        presence.setMode(Presence.Mode.valueOf(prefs.getString("currentMode", Presence.Mode.available.name())));
        return presence;
    }

    public void setSavedPresence(Presence presence) {
        savedPresence = presence;
    }

    public boolean isAutoAway() {
        return autoAway;
    }

    public void setAutoAway(boolean value) {
        autoAway = value;
    }

    // ---- chat messages and unread counts ----

    /** The cached messages of the chat; an empty list, kept, when there are none. */
    public List<ChatContact> getChatMessages(String account, String jid) {
        synchronized (chatMessages) {
            List<ChatContact> messages = chatMessages.get(account + " " + jid);
            if (messages == null) {
                messages = new ArrayList<ChatContact>();
                chatMessages.put(account + " " + jid, messages);
            }
            return messages;
        }
    }

    public void putChatMessages(String account, String jid, List<ChatContact> messages) {
        chatMessages.put(account + " " + jid, messages);
    }

    public void removePendingItem(String account, String jid) {
        pendingBadges.remove(jid);
    }

    /** Counts one more unread message of jid, taken in by the next updateBadgeCount. */
    public void incrementBadge(String account, String jid) {
        synchronized (pendingBadges) {
            Integer count = pendingBadges.get(jid);
            pendingBadges.put(jid, count == null ? 1 : count + 1);
        }
    }

    /** The unread count to show for jid: 0 while its chat is on screen. */
    public int updateBadgeCount(String jid, int currentUnread) {
        Integer pending = pendingBadges.remove(jid);
        if (jid.equals(activeChat)) {
            return 0;
        }
        return pending == null ? currentUnread : currentUnread + pending;
    }

    /** The jid of the chat on screen ("me" on the main screen). */
    public void setActiveChat(String jid) {
        activeChat = jid;
    }

    public String getActiveChat() {
        return activeChat;
    }

    /** Answers a receipt request (XEP-0184) for message packetId. */
    public void sendDeliveryReceipt(XMPPConnection connection, String jid, String packetId) {
        Message receipt = new Message(jid, Message.Type.chat);
        receipt.addExtension(new ReceiptExtension(ReceiptExtension.RECEIVED, packetId));
        // MessagePacketListener marks the receipted message by the receipt's own packet id
        receipt.setPacketID(packetId);
        connection.sendPacket(receipt);
    }

    public void addFileTransferRequest(FileTransferRequest request) {
        fileTransferRequests.add(request);
    }

    // ---- preferences, support, VIP ----

    /** Writes the value into the default preferences with its own type. */
    public void putPreference(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        editor.apply();
    }

    public void savePreference(String key, Object value) {
        putPreference(key, value);
    }

    /** Sends the text to the server's admin account. */
    public void sendSupportMessage(String text) {
        XMPPConnection connection = connections.get(currentJid);
        if (connection == null || connection.getUser() == null) {
            return;
        }
        Message message = new Message("admin@" + StringUtils.parseServer(currentJid), Message.Type.chat);
        message.setBody(text);
        connection.sendPacket(message);
    }

    /** A new VIP message plays its sound once: shows the banner again with the sound re-armed. */
    public static void updateVipStatus() {
        vipSoundPlayed = false;
        AppRegistry.listenerRegistry.dispatch(31, "", new Bundle(), null);
    }

    // ---- avatars ----

    public Hashtable<String, Bitmap> getAvatars() {
        return avatars;
    }

    public Hashtable<String, Bitmap> getThumbnails() {
        return thumbnails;
    }

    // ---- SIP ----

    /** The account's SIP manager, or null where the device has no SIP. */
    public SipManager getSipManager(String account) {
        synchronized (sipManagers) {
            SipManager manager = sipManagers.get(account);
            if (manager == null) {
                manager = SipManager.newInstance(this);
                if (manager != null) {
                    sipManagers.put(account, manager);
                }
            }
            return manager;
        }
    }

    /** Announces the incoming call. */
    public void handleSipCall(SipAudioCall call) {
        sendBroadcast(new Intent("com.talreto.light.android.INCOMING_CALL"));
        ConnectionNotifier.notifyUser(this, "مكالمة واردة");
    }

    /** A client node (XEP-0115 &lt;c/&gt;), sent on the app's presences and read from others'. */
    private static class CapsExtension implements PacketExtension, PacketExtensionProvider {

        final String node;

        CapsExtension(String node) {
            this.node = node;
        }

        @Override
        public String getElementName() {
            return "c";
        }

        @Override
        public String getNamespace() {
            return CAPS_NAMESPACE;
        }

        @Override
        public String toXML() {
            return "<c xmlns=\"" + CAPS_NAMESPACE + "\" node=\"" + StringUtils.escapeForXML(node) + "\" ver=\"1.0\"/>";
        }

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            String found = parser.getAttributeValue(null, "node");
            int depth = parser.getDepth();
            int event = parser.next();
            while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                event = parser.next();
            }
            return new CapsExtension(found);
        }
    }
}
