/*
 * Robolectric tests of SplashActivity's start-up. With an account inserted, it starts
 * MelodyService and, once looper time passes, starts MainActivity and finishes. Its static
 * showStatus can be called from a worker thread and still set the subtitle. Without an account, it
 * stays open and its privacy button opens dsfdsf, which shows the privacy text. Each test moves
 * the main looper's clock by hand, so the durations given to idleFor decide which posted steps
 * have run before each assertion.
 */
package com.talreto.light.android.kmal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.jhfss.dsfdsf;
import com.talreto.light.testutil.XmppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

/** The launcher goes to the main screen for a stored account; its privacy button opens the privacy page. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantPermissions() {
        // Runs before each test, so the permission checks on these start-up paths pass and no
        // refusal branch changes what the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void aStoredAccountGoesStraightToTheMainScreen() {
        XmppTestSupport.insertAccount(app, "s7a");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This is checked before any idling, so the service start has to happen during setup()
        // itself (create, start, resume) and not on a posted delay.
        assertEquals(MelodyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // 1200 ms of looper time lets the posted hand-off to MainActivity run; the activity is
        // then expected to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aStatusShownFromAnotherThreadReachesTheSubtitle() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the subtitle is shown
        Throwable[] thrown = new Throwable[1];
        // The status is set from a plain thread. Any exception it raises there lands in thrown,
        // because an uncaught exception on another thread would not fail the test by itself.
        Thread login = new Thread(() -> SplashActivity.showStatus(splash, "online"));
        login.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        login.start();
        login.join();
        // join only waits for the call to return, and idle then runs whatever it posted to the
        // main looper before the subtitle is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(thrown[0]);
        assertEquals("online", ((TextView) splash.findViewById(R.id.splashSub)).getText().toString());
    }

    @Test
    public void withoutAnAccountThePrivacyButtonOpensThePrivacyPage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 2650 ms is longer than every delay the stored-account case needed, so the activity still
        // not finishing shows that no hand-off happens without an account.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2650));
        assertFalse(splash.isFinishing());
        View privacy = splash.findViewById(R.id.privacyButton);
        assertTrue(privacy.isShown());
        privacy.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(dsfdsf.class.getName(), next.getComponent().getClassName());
        dsfdsf page = Robolectric.buildActivity(dsfdsf.class, next).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window for views whose text contains the privacy string; found.get(0)
        // throws when none is found, which also fails the test.
        page.getWindow().getDecorView().findViewsWithText(found, page.getString(R.string.privacy_text), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).isShown());
    }
}
