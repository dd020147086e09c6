/*
 * Plain holder that keeps two TextViews and two ImageViews together in public fields.
 */
package com.talreto.light.chat;

import android.widget.ImageView;
import android.widget.TextView;

public class ChatItemViews {

    public TextView titleView;
    public TextView subtitleView;
    public ImageView avatarView;
    public ImageView statusIcon;
}
