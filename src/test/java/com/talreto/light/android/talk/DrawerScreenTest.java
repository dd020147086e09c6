/*
 * Opens MainActivity from the talk package, records the drawer's state changes through a listener
 * added before any click, and clicks the toolbar's image buttons, where the drawer toggle puts its
 * navigation button. After the main looper has been idled for a second, the recorded states must
 * include STATE_SETTLING, which shows the drawer began to slide open.
 */
package com.talreto.light.android.talk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import com.talreto.light.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The drawer screen's toolbar button opens its drawer (ActionBarDrawerToggle). */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreenTest {

    @Test
    public void theToolbarButtonOpensTheDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        final List<Integer> states = new ArrayList<>();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                states.add(newState);
            }
        });
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Scanning the children finds the navigation button without an id; any other ImageButton
        // in the toolbar is clicked as well.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Idling lets the posted drawer animation steps run; without it the state change could
        // still be waiting in the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(states.contains(DrawerLayout.STATE_SETTLING)); // the drawer starts sliding open
    }
}
