package com.talreto.light.android.emoji.listeners;

/**
 * Called when the emoji panel opens.
 */
public interface PanelShownListener {
    void onPanelShown();
}
