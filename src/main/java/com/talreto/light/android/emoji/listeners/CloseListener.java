package com.talreto.light.android.emoji.listeners;

/**
 * Called when the soft keyboard closes while the emoji keyboard is in use.
 */
public interface CloseListener {
    void onClose();
}
