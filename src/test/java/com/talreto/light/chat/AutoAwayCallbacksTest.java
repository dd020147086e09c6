/*
 * Checks auto-away through the server's record of s6a's presence. With MelodyService logged in, a
 * plain Activity is paused and stopped, and the presence for resource "test" must turn to away.
 * Starting and resuming the activity must bring it back to available. Each round of waitFor runs
 * ejabberdctl again.
 */
package com.talreto.light.chat;

import static com.talreto.light.testutil.XmppTestSupport.ejabberdctl;
import static com.talreto.light.testutil.XmppTestSupport.startService;
import static com.talreto.light.testutil.XmppTestSupport.stopService;
import static com.talreto.light.testutil.XmppTestSupport.waitFor;

import android.app.Activity;

import com.talreto.light.android.kmal.MelodyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The account goes away while no screen is resumed, and comes back when one is. */
@RunWith(RobolectricTestRunner.class)
public class AutoAwayCallbacksTest {

    /**
     * The output begins with the full JID, a tab and the show value, which the prefix checks
     * match.
     */
    private static String presence() throws Exception {
        return ejabberdctl("get_presence", "s6a", "chat.example");
    }

    @Test
    public void noResumedScreenSetsAwayAndAResumedOneRestoresThePresence() throws Exception {
        MelodyService service = startService("s6a");
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.pause().stop();
        waitFor(() -> presence().startsWith("s6a@chat.example/test\taway\t"));
        screen.start().resume();
        waitFor(() -> presence().startsWith("s6a@chat.example/test\tavailable"));
        stopService(service);
    }
}
