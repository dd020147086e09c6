package com.talreto.light.android.emoji.model;

/**
 * One emoji of the panel: the text it inserts.
 */
public class EmojiItem {
    private final String emoji;

    public EmojiItem(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }

    @Override
    public String toString() {
        return emoji;
    }
}
