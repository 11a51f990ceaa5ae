/*
 * Builds launch intents for two hardcoded smart-home apps in a fixed order of preference and skips
 * any app without a launcher entry. Each intent gets FLAG_ACTIVITY_NEW_TASK so it can be started
 * from a context that is not an activity.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class HomeControlsLaunchIntents {
    private HomeControlsLaunchIntents() {}

    public static List<Intent> apps(Context context) {
        ArrayList<Intent> result = new ArrayList<>();
        for (String packageName : new String[] {
                "com.google.android.apps.chromecast.app",
                "com.xiaomi.smarthome"
        }) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) result.add(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return result;
    }
}
