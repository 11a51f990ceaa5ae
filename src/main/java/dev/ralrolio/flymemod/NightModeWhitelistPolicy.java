/*
 * Holds the three global setting keys and parses and edits their comma-separated package lists,
 * trimming each entry.
 */
package dev.ralrolio.flymemod;

import java.util.LinkedHashSet;

final class NightModeWhitelistPolicy {

    static final String KEY = "flyme_night_mode_force_dark_white_list";

    static final String BLACKLIST_KEY = "flyme_night_mode_black_list";

    static final String IGNORE_LIST_KEY = "flyme_night_mode_dark_theme_pkg_list";

    static boolean contains(String whitelist, String pkg) {
        if (whitelist == null || pkg == null) return false;
        // An exact match after trimming counts, so "a, b" contains "b", while a null list or null
        // package gives false.
        for (String item : whitelist.split(",")) {
            if (pkg.equals(item.trim())) return true;
        }
        return false;
    }

    /**
     * Rebuilds the list without empty or duplicate entries and keeps first-seen order. For
     * example, "a, b,,a" with c present gives "a,b,c". An empty or null package returns the list
     * unchanged, or "" when it is null.
     */
    static String update(String current, String pkg, boolean present) {
        if (pkg == null || pkg.isEmpty()) return current == null ? "" : current;
        var packages = new LinkedHashSet<String>();
        if (current != null) {
            for (String item : current.split(",")) {
                String pkgName = item.trim();
                if (!pkgName.isEmpty()) packages.add(pkgName);
            }
        }
        if (present) packages.add(pkg);
        else packages.remove(pkg);
        return String.join(",", packages);
    }
}
