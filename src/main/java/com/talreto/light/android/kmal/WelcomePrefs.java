/*
 * Opens a private SharedPreferences file under a fixed name and keeps it, with the context, in
 * fields.
 */
package com.talreto.light.android.kmal;

import android.content.Context;
import android.content.SharedPreferences;

public class WelcomePrefs {
    SharedPreferences prefs;
    Context context;
    int mode = Context.MODE_PRIVATE;
    public WelcomePrefs(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("androidhive-welcome", mode);
       prefs.edit();
    }
}
