/*
 * Stand-in for a launcher badge library (badge.util.core, not served): keeps the app's badge
 * count in its own preferences and announces it with the launcher badge broadcast that many
 * launchers read; launchers that ignore it show no badge.
 */
package badge.util.core;

import android.content.Context;
import android.content.Intent;

public class BadgeCounter {

    private static final String PREFS = "badge.util.core";
    private static final String KEY_COUNT = "count";
    private static final String ACTION_BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    private BadgeCounter() {
    }

    public static void applyCount(Context context, int count) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_COUNT, count).apply();
        Intent intent = new Intent(ACTION_BADGE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null && launch.getComponent() != null) {
            intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        }
        context.sendBroadcast(intent);
    }

    public static void removeCount(Context context) {
        applyCount(context, 0);
    }
}
