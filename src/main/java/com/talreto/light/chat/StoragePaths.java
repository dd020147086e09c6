/*
 * Holds absolute directory paths built by appending fixed subpaths to
 * Environment.getExternalStorageDirectory(). Each path ends with a slash, so a file name can be
 * appended directly. Nothing here creates the directories. Implementing BaseColumns only brings in
 * the _ID and _COUNT constants.
 */
package com.talreto.light.chat;

import android.os.Environment;
import android.provider.BaseColumns;

public final class StoragePaths implements BaseColumns {

    /**
     * Paths are resolved once, when the class loads. For example, a root of /storage/emulated/0
     * gives /storage/emulated/0/TalreTo/Avatars/.
     */
    public static final String avatarsDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/TalreTo/Avatars/";
    public static final String imagesDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/TalreTo/Images/";

    /**
     * imageCacheDir lies inside imagesDir, so anything that walks imagesDir also meets the cache
     * files.
     */
    public static final String imageCacheDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/TalreTo/Images/Cache/";

    public static final String smilesDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Android/data/com.talreto.light/smiles/";
    public static final String colorsDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Android/data/com.talreto.light/colors/";
    public static final String logDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Android/data/com.talreto.light/log/";

}
