/*
 * Checks that the login screen's PasswordEditText switches masking when a touch lands near its
 * right end. tap sends a down and up pair at a given x, halfway down the view. A tap 10 px from
 * the left leaves the text masked, while each tap 10 px from the right toggles between
 * PasswordTransformationMethod and no transformation. The second test moves the field 300 px right
 * inside its parent and expects the same right-end tap to still unmask it.
 */
package com.talreto.light.android.widget;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;

import com.talreto.light.R;
import com.talreto.light.android.kmal.rxsem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The eye icon at the end of the login screen's password field shows and hides the password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordEditTextTest {

    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // The events go straight to the view, so x and y are relative to the field; down and up
        // share one timestamp.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void tappingTheIconShowsAndHidesThePassword() {
        PasswordEditText field = (PasswordEditText) Robolectric.buildActivity(rxsem.class).setup().get()
                .findViewById(R.id.rxsemPassword);
        field.setText("secret");
        tap(field, 10);
        // A tap away from the icon does not change the masking.
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        tap(field, field.getWidth() - 10);
        assertNull(field.getTransformationMethod());
        tap(field, field.getWidth() - 10);
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void theIconAnswersWhenTheFieldSitsAwayFromItsParentsLeftEdge() {
        PasswordEditText field = (PasswordEditText) Robolectric.buildActivity(rxsem.class).setup().get()
                .findViewById(R.id.rxsemPassword);
        field.setText("secret");
        field.offsetLeftAndRight(300);
        tap(field, field.getWidth() - 10);
        assertNull(field.getTransformationMethod());
    }
}
