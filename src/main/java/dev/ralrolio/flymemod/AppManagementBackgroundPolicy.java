/*
 * Decides, from exact package, activity and fragment names, whether the current screen is one of
 * the app list, default apps or app detail pages in either of two packages. Any package other than
 * those two is rejected at once. SHADES is exposed as fixed RGB values for callers.
 */
package dev.ralrolio.flymemod;

final class AppManagementBackgroundPolicy {
    static final int[] SHADES = {0x0b0b0c, 0x232323, 0x1c1c1e, 0x2d2d2d};

    static boolean page(String pkg, String activity, String fragment) {
        if ("com.meizu.safe".equals(pkg)) {
            return "com.meizu.safe.ui.app.AppManagementActivity".equals(activity);
        }
        if (!"com.android.settings".equals(pkg)) return false;
        if ("com.meizu.settings.MzSettingsActivity$AllAppsActivity".equals(activity)
                || "com.meizu.settings.MzSettingsActivity$DefaultAppsActivity".equals(activity)
                || "com.android.settings.applications.InstalledAppDetailsTop".equals(activity)) return true;
        // The generic SubSettings host counts only with one of three fragments. A null fragment
        // never matches, because equals is called on the constant.
        return "com.android.settings.SubSettings".equals(activity) && (
                "com.meizu.settings.applications.ManageApplications".equals(fragment)
                        || "com.meizu.settings.applications.InstalledAppDetails".equals(fragment)
                        || "com.meizu.settings.applications.InstalledAppDetailsPermissionsDetails".equals(fragment));
    }
}
