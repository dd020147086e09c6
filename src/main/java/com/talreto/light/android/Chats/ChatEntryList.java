package com.talreto.light.android.Chats;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatEntryList
{

    public ChatEntryList()
    {
        byKey = new HashMap<>();
        ordered = new ArrayList<>();
    }

    public ChatEntry getByKey(String s)
    {
        return byKey.get(s);
    }

    public void add(ChatEntry chatentry)
    {
        byKey.put(chatentry.key, chatentry);
        // A duplicate key replaces the map entry, but the list keeps both objects.
        ordered.add(findInsertIndex(chatentry), chatentry);
    }

    // halves the size until it is at most 1; the looked-up entry is not compared
    public int findInsertIndex(ChatEntry chatentry)
    {
        int i = 0;
        int j = ordered.size();
        if(j == 0)
            return 0;
        // For size 5: 5→2→1, so it returns 1. Any non-empty list gives 1; an empty one gives 0.
        while(Math.abs(i - j) > 1)
        {
            j += i;
            j /= 2;
            ordered.get(j);
        }

        return j;
    }

    public void remove(ChatEntry chatentry)
    {
        Log.e("eventevent", String.valueOf(chatentry));
        byKey.remove(chatentry.key);
        // ChatEntry does not override equals, so only this exact instance leaves the list.
        ordered.remove(chatentry);
    }

    public Map<String, ChatEntry> byKey;
    public List<ChatEntry> ordered;
}
