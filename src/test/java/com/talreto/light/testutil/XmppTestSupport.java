package com.talreto.light.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.android.kmal.MelodyService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.concurrent.Callable;

/** What the tests share: the local ejabberd of .ci/ejabberd.sh, its accounts and a bounded wait. */
public final class XmppTestSupport {
    public static final String DOMAIN = "chat.example";
    public static final String PASSWORD = "secret";

    private XmppTestSupport() {
    }

    /** The account row the login screen writes, pointed at the local server. */
    public static void insertAccount(Context context, String user) {
        ContentValues values = new ContentValues();
        values.put("jid", user + "@" + DOMAIN);
        values.put("password", PASSWORD);
        values.put("resource", "test");
        values.put("server", "127.0.0.1");
        values.put("port", "5222");
        values.put("enabled", "1");
        context.getContentResolver().insert(MelodyProvider.accountUri, values);
    }

    /** A peer: a plain Smack client logged in as user@chat.example. */
    public static XMPPConnection peer(String user) throws Exception {
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(user, PASSWORD, "peer");
        return connection;
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 15 s");
            }
            Thread.sleep(50);
        }
    }

    /** The server's own JID (the points/rank bot) sends a chat message, as the server does. */
    public static void serverSays(String toJid, String body) throws Exception {
        Process p = new ProcessBuilder("ejabberdctl", "send_message", "chat", DOMAIN, toJid, "", body)
                .redirectErrorStream(true).start();
        if (p.waitFor() != 0) {
            throw new AssertionError("ejabberdctl send_message failed");
        }
    }

    /** The app's login: user's account row, then MelodyService started by an Intent; waits for the login. */
    public static MelodyService startService(String user) throws Exception {
        insertAccount(RuntimeEnvironment.getApplication(), user);
        final MelodyService service = Robolectric.buildService(MelodyService.class).create().startCommand(0, 1).get();
        waitFor(() -> service.isConnected(user + "@" + DOMAIN));
        return service;
    }

    /** Stops the service and waits until its connections are closed. */
    public static void stopService(MelodyService service) throws Exception {
        final Collection<XMPPConnection> open = service.getConnections();
        service.onDestroy();
        waitFor(() -> open.stream().noneMatch(XMPPConnection::isConnected));
    }

    /** Runs ejabberdctl with the arguments; returns what it printed. */
    public static String ejabberdctl(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "ejabberdctl";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        p.waitFor();
        return out.toString("UTF-8");
    }

    /** Whether a notification is shown with this title (any when null) and a text holding text. */
    public static boolean notified(Context context, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if ((title == null || title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                    && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
                return true;
            }
        }
        return false;
    }
}
