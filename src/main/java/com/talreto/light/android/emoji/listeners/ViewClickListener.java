package com.talreto.light.android.emoji.listeners;

import android.view.View;

/**
 * Called when the field the emoji keyboard types into is clicked.
 */
public interface ViewClickListener {
    void onViewClicked(View view);
}
