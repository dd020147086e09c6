package com.talreto.light.config;

import android.os.Environment;

public class AppConfig {
    /** The app's folder on external storage (absolute, ending in "/"), beside StoragePaths' folders. */
    public static String storagePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/TalreTo/";
}
