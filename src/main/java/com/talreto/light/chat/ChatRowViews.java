/*
 * Plain holder that keeps one ImageView and one TextView in public fields.
 */
package com.talreto.light.chat;

import android.widget.ImageView;
import android.widget.TextView;

public class ChatRowViews {

    public ImageView iconView;
    public TextView nameView;
}
