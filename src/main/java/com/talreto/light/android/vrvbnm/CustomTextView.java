package com.talreto.light.android.vrvbnm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The rank label of the profile layout (altmez).
 */
public class CustomTextView extends TextView {
    public CustomTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
