package com.talreto.light.chat.contact;

/**
 * The contact shown with a chat bubble (ChatBubbleViews.contactInfo); nothing reads it yet.
 */
public class ContactInfo {
}
