/*
 * Holds app-wide colour ints and an avatar flag as public static fields that are not final, so any
 * code can reassign them and every later reader sees the new value. Color.parseColor runs once,
 * when the class loads, and throws IllegalArgumentException on a string it cannot parse, which
 * makes the class fail to initialise.
 */
package com.talreto.light.chat;

import android.graphics.Color;

/**
 * Распределенные между файлами цвета
 */
public class ThemeColors {
    public static int hintColor = Color.parseColor("#626262");
    public static boolean showAvatars = true;
    public static int white = Color.WHITE;
    public static int bubbleOutColor = 0xEE999999;
    public static int bubbleInColor = 0xEECCCCCC;
    public static int textColor = 0xff000000;
    public static int titleColor = 0xff000000;
    public static int subtitleColor = 0xff000000;
    public static int dividerColor = 0xff000000;
    public static int timeColor = 0xff666666;
    public static int secondaryTextColor = 0xff2323aa;
    public static int statusColor = Color.parseColor("#212121");
    public static int backgroundColor = Color.WHITE;

    // Colours that are parsed but not kept in any field
    static {
        Color.parseColor("#df9202");
        Color.parseColor("#2E7D32");
        Color.parseColor("#105917");
        Color.parseColor("#43A047");
        Color.parseColor("#388E3C");
        Color.parseColor("#01579B");
        Color.parseColor("#014275");
        Color.parseColor("#0D47A1");
        Color.parseColor("#003090");
        Color.parseColor("#C40000");
        Color.parseColor("#A90000");
        Color.parseColor("#000000");
    }

}
