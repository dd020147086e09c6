package com.talreto.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.kmal.SplashActivity;
import com.talreto.light.roster.RosterAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start command (README, "Start"; `mvn -B test -Pstart`), not a test: runs the app in its
 * host, Robolectric, against the local XMPP server. Robolectric creates the application class;
 * this class launches SplashActivity, answers its permission request as a user who allows it,
 * and does the rest of the host's part: it creates each activity and service the app starts,
 * lets time pass, and writes a screenshot of each screen to target/screens/ and its visible texts
 * to the console. With -Djid and -Dpassword (-Dserver, -Dport, -Dregister=true) it taps the
 * splash's start button and enters that account on the login screen, as its user would;
 * without them it ends on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File screens = new File("target/screens");
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private ActivityController<? extends Activity> current;
    private int shots;

    @Test
    public void start() throws Exception {
        String jid = System.getProperty("jid", "");
        screens.mkdirs();
        for (File old : screens.listFiles())
            old.delete();

        current = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(current.get()).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            current.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            current.pause().resume();
        }
        run(2800);
        screenshot();
        current.get().findViewById(R.id.logenstart).performClick();
        runUntilNewScreen(2000);
        run(500);
        Activity login = current.get();
        if (jid.isEmpty()) {
            screenshot();
            return;
        }

        ((EditText) login.findViewById(R.id.rxsemJid)).setText(jid);
        ((EditText) login.findViewById(R.id.rxsemPassword)).setText(System.getProperty("password", ""));
        ((EditText) login.findViewById(R.id.rxsemServer)).setText(System.getProperty("server", "127.0.0.1"));
        ((EditText) login.findViewById(R.id.rxsemPort)).setText(System.getProperty("port", "5222"));
        ((CheckBox) login.findViewById(R.id.rxsemRegister)).setChecked(Boolean.getBoolean("register"));
        screenshot();
        View button = login.findViewById(R.id.rxsemLogin);
        button.performClick();
        boolean main = false;
        for (int t = 0; t < 200 && !(main = runUntilNewScreen(100)) && !button.isEnabled(); t++) {
        }
        if (!main) {
            run(600); // a failed login's message shows from 400 to 1400 ms
            screenshot();
            throw new AssertionError("the login did not reach the main screen");
        }
        for (int i = 0; i < 100 && !MelodyService.getInstance().isConnected(jid); i++)
            run(100);
        run(3000);
        screenshot();
        // the user looks at the friends and the rooms tab, then opens a chat with the first friend
        TabLayout tabs = current.get().findViewById(R.id.tabsx);
        for (int tab : new int[]{2, 0}) {
            tabs.getTabAt(tab).select();
            run(2000);
            screenshot();
        }
        RecyclerView friends = friendsList(current.get().getWindow().getDecorView());
        if (friends != null && friends.getChildCount() > 0) {
            friends.getChildAt(0).performClick();
            if (runUntilNewScreen(2000)) {
                run(1500);
                screenshot();
            }
        }
        current.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
    }

    /** Lets ms of app time pass (in real time too, for the network threads), doing the host's part. */
    private void run(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create());
                services.get(name).withIntent(started).startCommand(0, 1);
            }
        }
    }

    /** Runs until the app starts an activity, then makes it the current screen; false after ms. */
    private boolean runUntilNewScreen(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            run(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null)
                System.out.println("(host: nothing to show for " + next + ")");
            else if (next != null) {
                Activity previous = current.get();
                ActivityController<? extends Activity> started = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                if (previous.isFinishing())
                    current.pause().stop().destroy();
                else
                    current.pause().stop();
                current = started;
                return true;
            }
        }
        return false;
    }

    /** The friends tab's list (a ViewPager keeps all its pages' views). */
    private static RecyclerView friendsList(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof RosterAdapter)
            return (RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = friendsList(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Writes the current screen as target/screens/NN-Name.png and prints its visible texts. */
    private void screenshot() throws Exception {
        Activity activity = current.get();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getName() + " (" + file + ")");
        printTexts(decor);
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getTransformationMethod() == null ? text.getText()
                    : text.getTransformationMethod().getTransformation(text.getText(), text);
            if (shown.length() > 0)
                System.out.println("   " + shown);
            else if (text.getHint() != null)
                System.out.println("   [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
