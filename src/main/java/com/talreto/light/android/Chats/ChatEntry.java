/*
 * Mutable entry with a public string key, empty by default, and a selection flag that starts
 * false.
 */
package com.talreto.light.android.Chats;

public class ChatEntry
{

    public boolean isSelected() {
        return selected;
    }

    public ChatEntry()
    {
        this.key = "";
        selected = false;
    }

    public boolean selected;
    public String key;
}
