package com.talreto.light.android.emoji.listeners;

import com.talreto.light.android.emoji.model.EmojiItem;

/**
 * Called after an emoji was picked and inserted into the field.
 */
public interface EmojiSelectListener {
    void onEmojiSelected(EmojiItem emojicon);
}
