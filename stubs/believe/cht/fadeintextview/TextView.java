/*
 * Stand-in for the FadeInTextView library (believe.cht.fadeintextview, not served): a TextView
 * that fades its text in when it is shown and each time the text changes while on screen.
 */
package believe.cht.fadeintextview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

public class TextView extends android.widget.TextView {

    private static final long FADE_DURATION = 800;

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // The constructor sets the text before the view has a window: no fade then.
        if (getWindowToken() != null) {
            fadeIn();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        fadeIn();
    }

    private void fadeIn() {
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(FADE_DURATION);
        startAnimation(fade);
    }
}
