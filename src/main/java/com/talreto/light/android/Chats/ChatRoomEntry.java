/*
 * Holds one room's key, an empty string until assigned.
 */
package com.talreto.light.android.Chats;

public class ChatRoomEntry
{

    public ChatRoomEntry()
    {
        key = "";
    }

    public String key;
}
