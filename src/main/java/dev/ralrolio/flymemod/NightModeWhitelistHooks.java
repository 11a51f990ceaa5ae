/*
 * Hooks a per-app night-mode manager so its switches also drive three comma-separated global
 * settings: a force-dark whitelist, a blacklist and a dark-theme ignore list. When whitelist mode
 * is on, "j" answers from the whitelist setting instead of the original logic. The single-app "t"
 * and batch "s" setters run first, then mirror the new state into the lists, and the list loader
 * "e" refreshes each row's flag and reconciles the lists with it. Every read-modify-write of the
 * settings happens under the class lock, and the two preference flags are re-read on each call, so
 * toggling them takes effect without reinstalling.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

final class NightModeWhitelistHooks {

    /**
     * These packages always count as special, and in special mode they are reconciled even when
     * the loaded rows omit them.
     */
    private static final String[] EXPLICIT_SPECIAL_PACKAGES = {
        "com.android.shell",
        "com.android.documentsui",
        "com.google.android.gms",
    };

    static void install(
        ClassLoader loader,
        SharedPreferences prefs,
        SignalHooks.Installer installer
    ) throws ReflectiveOperationException {
        String manager = "com.meizu.flyme.sdkstage.common.a";
        Class<?> base = loader.loadClass("com.meizu.flyme.sdkstage.common.d");
        Field contextField = base.getDeclaredField("b");
        contextField.setAccessible(true);
        Class<?> row = loader.loadClass("com.meizu.flyme.sdkstage.data.model.AppInfo");
        Method rowPackage = row.getDeclaredMethod("getPackageName");
        Method rowNightMode = row.getDeclaredMethod("setNightModeEnabled", boolean.class);
        // nightEnabled is "j" looked up on the base class; the "e" hook calls it on the live
        // object to get each row's current state.
        Method nightEnabled = base.getDeclaredMethod("j", String.class);

        installer.hook(manager, "j",
            c -> {
                // With whitelist mode off the original answer stands; with it on, a package is
                // night-enabled only when it appears in the whitelist setting, and a missing
                // setting gives false.
                if (!prefs.getBoolean("dark_app_whitelist_mode", false)) return c.proceed();
                Context ctx = (Context) contextField.get(c.getThisObject());
                return NightModeWhitelistPolicy.contains(
                    Settings.Global.getString(ctx.getContentResolver(), NightModeWhitelistPolicy.KEY),
                    (String) c.getArg(0));
            }, String.class);

        installer.hook(manager, "t",
            c -> {
                Object result = c.proceed();
                boolean syncWhitelist = prefs.getBoolean("dark_app_whitelist_mode", false);
                boolean specialMode = prefs.getBoolean("dark_app_special_packages", false);
                // Neither mode on means the original setter alone decides and the settings stay
                // untouched.
                if (!syncWhitelist && !specialMode) return result;
                Context ctx = (Context) contextField.get(c.getThisObject());
                String pkg = (String) c.getArg(0);
                boolean enabled = (Boolean) c.getArg(1);
                // Both hooks and reconcileNativeLists lock the class so their read-modify-write
                // steps on the shared settings never interleave within this process.
                synchronized (NightModeWhitelistHooks.class) {
                    if (syncWhitelist) {
                        // The whitelist holds a package exactly when it is enabled, while
                        // syncNativeLists writes the inverse into the blacklist.
                        updateSetting(ctx, NightModeWhitelistPolicy.KEY, pkg, enabled);
                    }
                    syncNativeLists(ctx, pkg, enabled, specialMode);
                }
                return result;
            }, String.class, boolean.class);

        installer.hook(manager, "s",
            c -> {
                Object result = c.proceed();
                boolean syncWhitelist = prefs.getBoolean("dark_app_whitelist_mode", false);
                boolean specialMode = prefs.getBoolean("dark_app_special_packages", false);
                if (!syncWhitelist && !specialMode) return result;
                Context ctx = (Context) contextField.get(c.getThisObject());
                boolean enabled = (Boolean) c.getArg(1);
                List<?> rows = (List<?>) c.getArg(0);
                synchronized (NightModeWhitelistHooks.class) {
                    if (syncWhitelist) {
                        String whitelist = Settings.Global.getString(
                            ctx.getContentResolver(), NightModeWhitelistPolicy.KEY);
                        // All rows are folded into one string and written once, so a batch of n
                        // apps costs one write instead of n.
                        String original = whitelist;
                        for (Object appRow : rows) {
                            whitelist = NightModeWhitelistPolicy.update(
                                whitelist, (String) rowPackage.invoke(appRow), enabled);
                        }
                        // Null here means the setting was absent and the list had no rows; an
                        // unchanged string is not written back.
                        if (whitelist != null && !whitelist.equals(original)) {
                            Settings.Global.putString(ctx.getContentResolver(), NightModeWhitelistPolicy.KEY, whitelist);
                        }
                    }

                    String blacklist = Settings.Global.getString(
                        ctx.getContentResolver(), NightModeWhitelistPolicy.BLACKLIST_KEY);
                    String originalBlacklist = blacklist;
                    String darkThemePackages = Settings.Global.getString(
                        ctx.getContentResolver(), NightModeWhitelistPolicy.IGNORE_LIST_KEY);
                    String originalDarkThemePackages = darkThemePackages;
                    for (Object appRow : rows) {
                        String pkg = (String) rowPackage.invoke(appRow);
                        // Every row in the batch is written to the blacklist, but only special
                        // packages go into the ignore list.
                        blacklist = NightModeWhitelistPolicy.update(blacklist, pkg, !enabled);
                        if (needsIgnoreListSync(ctx, pkg, specialMode)) {
                            darkThemePackages = NightModeWhitelistPolicy.update(
                                darkThemePackages, pkg, !enabled);
                        }
                    }

                    if (blacklist != null && !blacklist.equals(originalBlacklist)) {
                        Settings.Global.putString(ctx.getContentResolver(), NightModeWhitelistPolicy.BLACKLIST_KEY, blacklist);
                    }
                    if (darkThemePackages != null && !darkThemePackages.equals(originalDarkThemePackages)) {
                        Settings.Global.putString(ctx.getContentResolver(), NightModeWhitelistPolicy.IGNORE_LIST_KEY, darkThemePackages);
                    }
                }
                return result;
            }, List.class, boolean.class);

        installer.hook(base.getName(), "e", c -> {
            Object result = c.proceed();
            boolean syncWhitelist = prefs.getBoolean("dark_app_whitelist_mode", false);
            boolean specialMode = prefs.getBoolean("dark_app_special_packages", false);
            Context ctx = (Context) contextField.get(c.getThisObject());
            // The context is read before this check, so contextField must resolve on the object
            // even when the result turns out not to be a list.
            if (!(result instanceof List<?> rows)) return result;
            for (Object appRow : rows) {
                // Each row's flag is overwritten with what "j" now reports, so rows reflect
                // whitelist mode whenever it is on.
                rowNightMode.invoke(appRow, nightEnabled.invoke(c.getThisObject(), rowPackage.invoke(appRow)));
            }
            // The global lists are reconciled only when a mode is on and a context exists.
            if ((syncWhitelist || specialMode) && ctx != null) {
                reconcileNativeLists(ctx, c.getThisObject(), nightEnabled, rowPackage, rows, syncWhitelist, specialMode);
            }
            return result;
        });
    }

    /**
     * Makes the blacklist and ignore list agree with each row's current state: a disabled package
     * is added to them and an enabled one is removed.
     */
    private static void reconcileNativeLists(
        Context ctx, Object manager, Method nightEnabled, Method packageName,
        List<?> rows, boolean syncWhitelist, boolean specialMode
    ) throws ReflectiveOperationException {
        synchronized (NightModeWhitelistHooks.class) {
            String blacklist = Settings.Global.getString(
                ctx.getContentResolver(), NightModeWhitelistPolicy.BLACKLIST_KEY);
            String originalBlacklist = blacklist;
            String darkThemePackages = Settings.Global.getString(
                ctx.getContentResolver(), NightModeWhitelistPolicy.IGNORE_LIST_KEY);
            String originalDarkThemePackages = darkThemePackages;

            for (Object row : rows) {
                String pkg = (String) packageName.invoke(row);
                boolean enabled = (Boolean) nightEnabled.invoke(manager, pkg);
                boolean ignoreList = needsIgnoreListSync(ctx, pkg, specialMode);
                // A non-special package is written to the blacklist only when whitelist sync is on
                // and HookSafety.isProtected accepts it.
                if (ignoreList || (syncWhitelist && HookSafety.isProtected(pkg))) {
                    blacklist = NightModeWhitelistPolicy.update(blacklist, pkg, !enabled);
                }
                if (ignoreList) {
                    darkThemePackages = NightModeWhitelistPolicy.update(darkThemePackages, pkg, !enabled);
                }
            }

            // Explicit special packages are reconciled even when they are absent from the loaded
            // rows.
            if (specialMode) {
                for (String pkg : EXPLICIT_SPECIAL_PACKAGES) {
                    boolean enabled = (Boolean) nightEnabled.invoke(manager, pkg);
                    blacklist = NightModeWhitelistPolicy.update(blacklist, pkg, !enabled);
                    darkThemePackages = NightModeWhitelistPolicy.update(darkThemePackages, pkg, !enabled);
                }
            }

            // A list stays null only if it was absent and no update ran, so nothing is written in
            // that case.
            if (blacklist != null && !blacklist.equals(originalBlacklist)) {
                Settings.Global.putString(ctx.getContentResolver(), NightModeWhitelistPolicy.BLACKLIST_KEY, blacklist);
            }
            if (darkThemePackages != null && !darkThemePackages.equals(originalDarkThemePackages)) {
                Settings.Global.putString(ctx.getContentResolver(), NightModeWhitelistPolicy.IGNORE_LIST_KEY, darkThemePackages);
            }
        }
    }

    /**
     * Blacklist membership is the inverse of enabled, and the ignore list follows it only for
     * special packages.
     */
    private static void syncNativeLists(Context ctx, String pkg, boolean enabled, boolean specialMode) {
        updateSetting(ctx, NightModeWhitelistPolicy.BLACKLIST_KEY, pkg, !enabled);
        if (needsIgnoreListSync(ctx, pkg, specialMode)) {
            updateSetting(ctx, NightModeWhitelistPolicy.IGNORE_LIST_KEY, pkg, !enabled);
        }
    }

    private static void updateSetting(Context ctx, String key, String pkg, boolean present) {
        String value = Settings.Global.getString(ctx.getContentResolver(), key);
        String updated = NightModeWhitelistPolicy.update(value, pkg, present);
        // update never returns null, so an absent setting always gets written, for example null
        // plus "a" present gives "a".
        if (!updated.equals(value)) Settings.Global.putString(ctx.getContentResolver(), key, updated);
    }

    /**
     * Decides whether a package belongs in the ignore list: special mode must be on and the name
     * non-empty. Then it matches the explicit array, then the two vendor prefixes, and finally the
     * system or updated-system flags from the package manager; an unknown package returns false.
     */
    static boolean needsIgnoreListSync(Context ctx, String pkg, boolean specialMode) {
        if (!specialMode || pkg == null || pkg.isEmpty()) return false;
        for (String explicit : EXPLICIT_SPECIAL_PACKAGES) if (explicit.equals(pkg)) return true;
        if (pkg.startsWith("com.meizu.") || pkg.startsWith("com.flyme.")) return true;
        try {
            ApplicationInfo app = ctx.getPackageManager().getApplicationInfo(pkg, 0);
            return (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }
}
