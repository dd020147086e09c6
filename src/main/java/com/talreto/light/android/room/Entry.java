/*
 * Holds one list row's display text and its state: a kind tag read by isGroup, a selection flag, a
 * running count, and an arbitrary payload with a name.
 */
package com.talreto.light.android.room;

public class Entry {

    public static enum Kind {
        group,
        entry
    }
    public int count = 0;
    private boolean selected = false;
    public String key;
    public String title;
    public String subtitle;
    public String detail;
    public String note;
    public String footer;
    private Kind kind;
    private String name;
    private Object payload;
    
    /**
     * Only kind is set here, so the six text fields stay null; the no-argument constructor sets
     * them to empty strings but leaves kind null, so isGroup is false.
     */
    public Entry(Kind kind) {
        this.kind = kind;
    }

    public Entry() {
        key = "";
        title = "";
        subtitle = "";
        detail = "";
        note = "";
        footer = "";
    }

    public int getCount() {
        return count;
    }

    /**
     * The delta may be negative; nothing bounds the result.
     */
    public void addCount(int delta) {
        count += delta;
    }

    public void setPayload(Object v) {
        payload = v;
    }

    public void setName(String v) {
        name = v;
    }

    public void setSelected(boolean flag) {
        selected = flag;
    }

    public String getName() {
        return name;
    }

    public Object getPayload() {
        return payload;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isGroup() {
        return kind == Kind.group;
    }
}
