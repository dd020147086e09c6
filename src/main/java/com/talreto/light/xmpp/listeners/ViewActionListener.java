/*
 * Callback that reports a named action performed on a view.
 */
package com.talreto.light.xmpp.listeners;

import android.view.View;

public interface ViewActionListener
{
    void onAction(View v, String action);
}
