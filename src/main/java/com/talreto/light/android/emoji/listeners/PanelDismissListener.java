package com.talreto.light.android.emoji.listeners;

/**
 * Called when the emoji panel closes.
 */
public interface PanelDismissListener {
    void onPanelDismissed();
}
