package com.talreto.light.android.emoji.listeners;

/**
 * Called when the soft keyboard opens, with its height in pixels.
 */
public interface KeyboardShownListener {
    void onKeyboardShown(int softKeyboardHeight);
}
