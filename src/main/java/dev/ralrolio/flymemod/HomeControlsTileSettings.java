/*
 * Holds the preference key and service class name for the home-controls tile, and makes sure that
 * tile service component is enabled in the package manager.
 */
package dev.ralrolio.flymemod;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class HomeControlsTileSettings {
    public static final String KEY = "module_home_controls_tile_enabled";
    public static final String SERVICE = "dev.ralrolio.flymemod.HomeControlsTileService";

    public static boolean enabled(Context context) {
        return true;
    }

    /**
     * Changes the component state only when it is not already explicitly enabled, so repeated
     * calls do nothing, and a component in its default state is switched to explicitly enabled.
     * DONT_KILL_APP keeps the running process alive during the change.
     */
    public static void sync(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName component = new ComponentName(context.getPackageName(), SERVICE);
        int current = pm.getComponentEnabledSetting(component);
        if (current != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            pm.setComponentEnabledSetting(component,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
