/*
 * Plain holder that keeps two ImageViews and a ContactInfo together in public fields.
 */
package com.talreto.light.chat;

import android.widget.ImageView;

import com.talreto.light.chat.contact.ContactInfo;

public class ChatBubbleViews {

    public ImageView thumbView;
    public ImageView avatarView;
    public ContactInfo contactInfo;
}
