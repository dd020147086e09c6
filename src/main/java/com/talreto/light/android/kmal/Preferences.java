package com.talreto.light.android.kmal;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.talreto.light.R;

/** The settings screen: the default-preference keys the app reads (res/xml/screens_preferences). */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_prefs_title);
        addPreferencesFromResource(R.xml.screens_preferences);
    }
}
