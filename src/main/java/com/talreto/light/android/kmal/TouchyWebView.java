/*
 * A WebView that, on every touch it handles, asks its parents not to intercept the gesture; the
 * constructors only pass through.
 */
package com.talreto.light.android.kmal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView {
    public TouchyWebView(Context context) {
        super(context);
    }
    public TouchyWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    public TouchyWebView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Asked on each event, so an enclosing scrolling parent does not take over the gesture and
        // the page receives the whole drag.
        requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }

}
