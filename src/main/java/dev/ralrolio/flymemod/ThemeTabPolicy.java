/*
 * Matches package and resource entry names to decide which tab icons, tab labels, navigation
 * backgrounds and theme attributes get recolored in a few specific apps. Each check needs both the
 * exact package and one of a fixed set of entry names. Only primaryAttribute ignores the package.
 */
package dev.ralrolio.flymemod;

final class ThemeTabPolicy {
    /**
     * Tells whether any of the icon or text checks below can match a package. It lists exactly the
     * packages those checks test.
     */
    static boolean hasIconViewRules(String pkg) {
        return "com.meizu.media.gallery".equals(pkg)
                || "com.meizu.mstore".equals(pkg)
                || "com.android.packageinstaller".equals(pkg);
    }

    static boolean galleryIcon(String pkg, String entry) {
        return "com.meizu.media.gallery".equals(pkg) &&
                ("photo1".equals(entry) || "album1".equals(entry)
                        || "time1".equals(entry));
    }

    static boolean galleryText(String pkg, String entry) {
        return "com.meizu.media.gallery".equals(pkg)
                && ("tab_name".equals(entry) || "tab2_name".equals(entry)
                || "tab3_name".equals(entry));
    }

    static boolean storeIcon(String pkg, String entry) {
        return "com.meizu.mstore".equals(pkg)
                && ("fixed_bottom_navigation_icon".equals(entry)
                || "shifting_bottom_navigation_icon".equals(entry));
    }

    static boolean installerUpgradeIcon(String pkg, String entry) {
        return "com.android.packageinstaller".equals(pkg)
                && "update_logo".equals(entry);
    }


    static boolean storeGlobalBackground(String pkg, String entry) {
        return "com.meizu.mstore".equals(pkg)
                && ("bottom_navigation_bar_container".equals(entry)
                || "bottom_navigation_bar_item_container".equals(entry)
                || "bottom_navigation_bar_overLay".equals(entry));
    }

    /**
     * Compares theme attribute names exactly and case-sensitively.
     */
    static boolean primaryAttribute(String name) {
        return "colorPrimary".equals(name) || "colorAccent".equals(name)
                || "colorControlActivated".equals(name);
    }
}
