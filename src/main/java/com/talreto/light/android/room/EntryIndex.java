/*
 * Keeps entries both in a map by key and in a list sorted by key; addEntry writes to both, using
 * indexFor's binary search to find the list position.
 */
package com.talreto.light.android.room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntryIndex {
    public Map<String, Entry> entriesByKey = new HashMap<String, Entry>();
    public List<Entry> entryList = new ArrayList<Entry>();
    
    public EntryIndex() {
    }
    
    public Entry getEntry(String key) {
        return entriesByKey.get(key);
    }
    
    public void addEntry(Entry item) {
        // A repeated key replaces the map value, but the list gains another element.
        entriesByKey.put(item.key, item);
        entryList.add(indexFor(item), item);
    }
    
    // binary search for the position that keeps the list sorted by key
    public int indexFor(Entry item) {
        int size = entryList.size();
        if (size == 0) {
            return 0;
        }
        int min = 0;
        
        // Example with keys a, c, e and new key d: p=1 (c), d is later so min=1; p=2 (e), d is
        // earlier so size=2; the gap is 1, so the loop stops.
        while (Math.abs(min - size) > 1) {
            int p = min + size;
            p = p / 2;
            Entry other = entryList.get(p);
            if (item.key.compareTo(other.key) < 0) size = p;
            else min = p;
        }
        // Continuing the example, d is not before c, so 2 is returned. An equal key lands after
        // the existing one.
        return item.key.compareTo(entryList.get(min).key) < 0 ? min : min + 1;
    }
}
