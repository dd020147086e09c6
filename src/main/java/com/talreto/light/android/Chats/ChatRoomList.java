/*
 * Same two-view structure as the chat entry list, but for room entries: a HashMap for key lookup
 * and an ArrayList kept sorted by key, both updated by add and remove.
 */
package com.talreto.light.android.Chats;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatRoomList
{

    public ChatRoomList()
    {
        byKey = new HashMap<>();
        ordered = new ArrayList<>();
    }

    public ChatRoomEntry getByKey(String s)
    {
        return byKey.get(s);
    }

    public void add(ChatRoomEntry chatentry)
    {
        byKey.put(chatentry.key, chatentry);
        ordered.add(findInsertIndex(chatentry), chatentry);
    }

    // binary search for the position that keeps the list sorted by key
    public int findInsertIndex(ChatRoomEntry chatentry)
    {
        int i = 0;
        // An empty list returns 0 at once, because the final comparison reads ordered.get(i).
        int j = ordered.size();
        if(j == 0)
            return 0;
        while(Math.abs(i - j) > 1)
        {
            int k = (i + j) / 2;
            if (chatentry.key.compareTo(ordered.get(k).key) < 0) j = k;
            else i = k;
        }

        // Example: with keys b, d and new key a, k=1 moves j to 1, then a is below b, giving index
        // 0.
        return chatentry.key.compareTo(ordered.get(i).key) < 0 ? i : i + 1;
    }

    public void remove(ChatRoomEntry chatentry)
    {
        Log.e("eventevent", String.valueOf(chatentry));
        byKey.remove(chatentry.key);
        ordered.remove(chatentry);
    }

    public Map<String, ChatRoomEntry> byKey;
    public List<ChatRoomEntry> ordered;
}
