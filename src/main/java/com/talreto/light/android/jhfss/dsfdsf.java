package com.talreto.light.android.jhfss;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.talreto.light.R;

/**
 * The privacy page that SplashActivity's privacy button opens: one text.
 */
public class dsfdsf extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.privacy_title);
        setContentView(R.layout.activity_privacy);
    }
}
