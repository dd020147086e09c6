package com.talreto.light.chat;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one occupant row (layout chat_muc_user). Callers assign the fields directly.
 */
public class OccupantViewHolder {

    public TextView nameView;
    /**
     * The rainbow name (R.id.namenew), shown instead of nameView for rainbow colours.
     */
    public TextView rainbowNameView;
    public TextView statusView;
    public TextView counterView;
    public ImageView statusIcon;
    public ImageView avatarView;
    public ImageView capsIcon;
    public ImageView blockIcon;
    public ImageView badgeView;
}
