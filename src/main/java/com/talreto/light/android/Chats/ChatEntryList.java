/*
 * Keeps chat entries in two public views that add and remove update together: a HashMap for lookup
 * by key, and an ArrayList kept sorted by key through binary-search insertion.
 */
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
        // An existing key is replaced in the map, but both entries stay in the list.
        byKey.put(chatentry.key, chatentry);
        ordered.add(findInsertIndex(chatentry), chatentry);
    }

    // binary search for the position that keeps the list sorted by key
    public int findInsertIndex(ChatEntry chatentry)
    {
        int i = 0;
        int j = ordered.size();
        if(j == 0)
            return 0;
        while(Math.abs(i - j) > 1)
        {
            int k = (i + j) / 2;
            if (chatentry.key.compareTo(ordered.get(k).key) < 0) j = k;
            else i = k;
        }

        // Equal keys land after existing ones. Example: with keys a, c, e and new key d, i narrows
        // to 1, then d is not below c, giving index 2.
        return chatentry.key.compareTo(ordered.get(i).key) < 0 ? i : i + 1;
    }

    public void remove(ChatEntry chatentry)
    {
        Log.e("eventevent", String.valueOf(chatentry));
        byKey.remove(chatentry.key);
        ordered.remove(chatentry);
    }

    public Map<String, ChatEntry> byKey;
    public List<ChatEntry> ordered;
}
