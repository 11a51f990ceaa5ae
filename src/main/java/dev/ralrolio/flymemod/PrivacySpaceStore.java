/*
 * Keeps the list of hidden packages in a comma-separated global setting, where plain package names
 * mark hidden apps and entries containing a colon are kept untouched at the end of every write.
 * Each read goes through readRawEntries and then readPrimaryPackages, and each change rebuilds the
 * whole list and sends it through writePrimaryPackages. After a merge or a reorder,
 * syncPrivacyScreenDbOrder also lays the matching home-screen rows out in the new order, using
 * reflection into classes loaded by the given ClassLoader. Further helpers read the mode flags,
 * build the password-check intent, open the system settings and unhide a package once it leaves
 * the list.
 */
package dev.ralrolio.flymemod;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static and the private constructor prevents instances, so the only shared state
 * is the global settings store and the favorites table.
 */
final class PrivacySpaceStore {
    static final String KEY_PRIVATE_PKG_LIST = "private_pkg_list";
    static final String KEY_PRIVATE_MODE = "mz_private_mode";
    static final String KEY_PRIVATE_MODE_RUNNING = "mz_private_mode_running";
    static final String KEY_PRIVACY_FP_ID = "mz_fp_id_secrets_mode";
    /**
     * Content Uris for the matching global keys, so a caller can observe changes to the list and
     * to the two mode flags.
     */
    static final Uri URI_PRIVATE_PKG_LIST = Settings.Global.getUriFor(KEY_PRIVATE_PKG_LIST);
    static final Uri URI_PRIVATE_MODE = Settings.Global.getUriFor(KEY_PRIVATE_MODE);
    static final Uri URI_PRIVATE_MODE_RUNNING = Settings.Global.getUriFor(KEY_PRIVATE_MODE_RUNNING);
    static final String MIGRATION_DIALOG_MESSAGE =
            "1.6 版本起，隐藏应用已与系统隐私空间合并，从模块或从桌面双指张开进入隐私空间无需输入密码或校验指纹。"
                    + "点击“确定”将会将旧版隐藏应用数据迁移到系统隐私空间。";

    private static final String SETTINGS_PACKAGE = "com.android.settings";
    private static final String ACTION_PRIVACY_MODE_SETTINGS = "flyme.intent.action.PRIVACY_MODE_SETTINGS";
    private static final String PRIVACY_SETTINGS_ACTIVITY =
            "com.meizu.settings.secretsmode.FlymeSecretModeDevicePasswordActivity";
    private static final String ACTION_CONFIRM_PASSWORD = "meizu.intent.action.CONFIRM_PASSWORD";
    private static final String CONFIRM_PASSWORD_ACTIVITY =
            "com.meizu.settings.MzSettingsActivity$MzConfirmPasswordActivity";

    private static final String PACKAGE_PATTERN = "[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+";
    private static final int PASSWORD_FROM_PRIVACY_MODE = 4;

    /**
     * The screen value that syncPrivacyScreenDbOrder matches in the favorites table to find the
     * icons it rearranges.
     */
    static final int PRIVATE_RUNNING_SCREEN_ID = 100000000;

    private PrivacySpaceStore() {
    }

    /**
     * The toast is shown before any launch is tried, so it appears even when neither activity
     * starts. The action intent is tried first and the explicit settings component second; if both
     * throw, the method returns silently.
     */
    static void openPrivacySpaceSettings(Context context) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, "请先启用隐私空间", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(ACTION_PRIVACY_MODE_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(intent);
        } catch (RuntimeException ignored) {
            try {
                Intent fallback = new Intent()
                        .setClassName(SETTINGS_PACKAGE, PRIVACY_SETTINGS_ACTIVITY)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(fallback);
            } catch (RuntimeException ignoredFallback) {
            }
        }
    }

    /**
     * Returns null when the context is null or the private mode flag is not 1, so callers must
     * check for null before launching. The fingerprint extra is true only when the secure
     * fingerprint setting is non-empty; a failed read leaves it null, which sends false.
     */
    static Intent createConfirmAuthIntent(Context context) {
        if (context == null || !isPrivacyModeOn(context)) {
            return null;
        }
        String fpId = null;
        try {
            fpId = Settings.Secure.getString(context.getContentResolver(), KEY_PRIVACY_FP_ID);
        } catch (RuntimeException ignored) {
        }
        Intent intent = new Intent(ACTION_CONFIRM_PASSWORD);
        intent.setClassName(SETTINGS_PACKAGE, CONFIRM_PASSWORD_ACTIVITY);
        intent.putExtra("password_from", PASSWORD_FROM_PRIVACY_MODE);
        intent.putExtra("extra_key_fingerprint_support", !TextUtils.isEmpty(fpId));
        return intent;
    }

    /**
     * The get and set methods are reached through reflection, and any failure is swallowed, so
     * this is best-effort. The setter runs only when the current hidden value is Boolean.TRUE, so
     * packages that are already visible, or that return null, cause no write.
     */
    static void unhideInPackageManagerIfNeeded(Context context, String pkg) {
        if (context == null || !isValidPackageName(pkg)) {
            return;
        }
        try {
            PackageManager pm = context.getPackageManager();
            UserHandle me = android.os.Process.myUserHandle();
            Method getMethod = PackageManager.class
                    .getMethod("getApplicationHiddenSettingAsUser",
                            String.class, UserHandle.class);
            Object value = getMethod.invoke(pm, pkg, me);
            if (Boolean.TRUE.equals(value)) {
                Method setMethod = PackageManager.class
                        .getMethod("setApplicationHiddenSettingAsUser",
                                String.class, boolean.class, UserHandle.class);
                setMethod.invoke(pm, pkg, false, me);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * matches() tests the whole string, and at least one dot is required: "com.example.app"
     * passes, while "com", "com.my-app" or a name with spaces fails. This same check decides which
     * entries count as packages across the class.
     */
    static boolean isValidPackageName(String pkg) {
        return pkg != null && pkg.matches(PACKAGE_PATTERN);
    }

    static boolean isPrivacyModeOn(Context context) {
        if (context == null) {
            return false;
        }
        try {
            return Settings.Global.getInt(context.getContentResolver(), KEY_PRIVATE_MODE, 0) == 1;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * True only when both the mode flag and the running flag are 1. A missing key reads as 0, and
     * any runtime failure reads as false.
     */
    static boolean isPrivacyModeRunning(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ContentResolver cr = context.getContentResolver();
            return Settings.Global.getInt(cr, KEY_PRIVATE_MODE, 0) == 1
                    && Settings.Global.getInt(cr, KEY_PRIVATE_MODE_RUNNING, 0) == 1;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Splits on commas, trims each token, drops blanks and removes repeats while keeping
     * first-seen order. For example "a.b, c.d,a.b,,x:1" gives [a.b, c.d, x:1]. A null context, a
     * missing or empty value, or an exception all give an empty immutable list.
     */
    static List<String> readRawEntries(Context context) {
        if (context == null) {
            return Collections.emptyList();
        }
        try {
            String raw = Settings.Global.getString(context.getContentResolver(), KEY_PRIVATE_PKG_LIST);
            if (raw == null || raw.isEmpty()) {
                return Collections.emptyList();
            }
            LinkedHashSet<String> result = new LinkedHashSet<>();
            for (String token : raw.split(",")) {
                String trimmed = token.trim();
                if (!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            }
            return new ArrayList<>(result);
        } catch (RuntimeException ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Keeps only entries without a colon that pass isValidPackageName, so [a.b, c.d, x:1, bad]
     * becomes [a.b, c.d]. The returned list is mutable unless the raw list was empty.
     */
    static List<String> readPrimaryPackages(Context context) {
        List<String> raw = readRawEntries(context);
        if (raw.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> primary = new ArrayList<>(raw.size());
        for (String entry : raw) {
            if (!entry.contains(":") && isValidPackageName(entry)) {
                primary.add(entry);
            }
        }
        return primary;
    }

    /**
     * Builds an unmodifiable set for membership checks; the order is lost.
     */
    static Set<String> readPrimaryPackageSet(Context context) {
        List<String> list = readPrimaryPackages(context);
        if (list.isEmpty()) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(new HashSet<>(list));
    }

    /**
     * Returns readPrimaryPackages(launcher) as is, so the order in the setting is the only order
     * used.
     */
    static List<String> readOrderedPrimaryPackages(Context launcher, ClassLoader loader) {
        return readPrimaryPackages(launcher);
    }

    /**
     * The given order comes first, with invalid names and repeats dropped, followed by every colon
     * entry from the current value. Example: current "a.b,x:1" with primaryOrder [c.d, e.f] stores
     * "c.d,e.f,x:1". A null primaryOrder keeps only the colon entries. Throws
     * IllegalStateException on a null context or when putString reports failure, unlike the
     * readers, which never throw.
     */
    static void writePrimaryPackages(Context context, List<String> primaryOrder) {
        if (context == null) {
            throw new IllegalStateException("Missing context");
        }
        List<String> currentRaw = readRawEntries(context);
        LinkedHashSet<String> output = new LinkedHashSet<>();
        if (primaryOrder != null) {
            for (String pkg : primaryOrder) {
                if (isValidPackageName(pkg)) {
                    output.add(pkg);
                }
            }
        }
        for (String entry : currentRaw) {
            if (entry.contains(":")) {
                output.add(entry);
            }
        }
        String joined = String.join(",", output);
        boolean ok = Settings.Global.putString(context.getContentResolver(),
                KEY_PRIVATE_PKG_LIST, joined);
        if (!ok) {
            throw new IllegalStateException("写入系统隐私空间失败");
        }
    }

    /**
     * Existing packages keep their positions and new valid ones are appended, so current [a.b]
     * plus {c.d, a.b} gives [a.b, c.d]. The home-screen rows are not reordered here.
     */
    static List<String> addPackages(Context launcher, ClassLoader loader, Collection<String> packagesToAdd) {
        List<String> current = readOrderedPrimaryPackages(launcher, loader);
        LinkedHashSet<String> merged = new LinkedHashSet<>(current);
        if (packagesToAdd != null) {
            for (String pkg : packagesToAdd) {
                if (isValidPackageName(pkg)) {
                    merged.add(pkg);
                }
            }
        }
        List<String> result = new ArrayList<>(merged);
        writePrimaryPackages(launcher, result);
        return result;
    }

    /**
     * Unknown packages are still written back, which only rewrites the same value. The unhide step
     * runs after the write, so a failed write throws before anything is unhidden.
     */
    static List<String> removePackage(Context launcher, ClassLoader loader, String pkg) {
        if (!isValidPackageName(pkg)) {
            throw new IllegalArgumentException("Invalid package name");
        }
        List<String> current = new ArrayList<>(readOrderedPrimaryPackages(launcher, loader));
        current.remove(pkg);
        writePrimaryPackages(launcher, current);
        unhideInPackageManagerIfNeeded(launcher, pkg);
        return current;
    }

    /**
     * Legacy packages take the front and current ones not already present follow: legacy [b.c,
     * a.b] with current [a.b, d.e] gives [b.c, a.b, d.e]. The setting is written first, so a
     * failed write throws before any icon moves.
     */
    static List<String> mergeLegacyIntoPrivacySpace(Context launcher, ClassLoader loader,
                                                    List<String> legacyOrdered) {
        List<String> current = readPrimaryPackages(launcher);
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        if (legacyOrdered != null) {
            for (String pkg : legacyOrdered) {
                if (isValidPackageName(pkg)) {
                    merged.add(pkg);
                }
            }
        }
        merged.addAll(current);
        List<String> result = new ArrayList<>(merged);
        writePrimaryPackages(launcher, result);
        syncPrivacyScreenDbOrder(launcher, loader, result);
        return result;
    }

    /**
     * Requested names are kept only if they are already in the list, and the rest of the current
     * list follows in its old order. With current [a.a, b.b, c.c] and requested [c.c, z.z], the
     * result is [c.c, a.a, b.b]. No package is ever added here.
     */
    static List<String> reorderPrimaryPackages(Context launcher, ClassLoader loader,
                                               List<String> requestedOrder) {
        List<String> current = readOrderedPrimaryPackages(launcher, loader);
        Set<String> currentSet = new HashSet<>(current);
        LinkedHashSet<String> reordered = new LinkedHashSet<>();
        if (requestedOrder != null) {
            for (String pkg : requestedOrder) {
                if (currentSet.contains(pkg)) {
                    reordered.add(pkg);
                }
            }
        }
        reordered.addAll(current);
        List<String> result = new ArrayList<>(reordered);
        writePrimaryPackages(launcher, result);
        syncPrivacyScreenDbOrder(launcher, loader, result);
        return result;
    }

    /**
     * Quits without changes when any top-level folder is on the screen, or when no top-level app
     * rows match, so icon positions are never changed around a folder.
     */
    private static void syncPrivacyScreenDbOrder(Context launcher, ClassLoader loader,
                                                 List<String> orderedPackages) {
        if (launcher == null || loader == null || orderedPackages.isEmpty()) {
            return;
        }
        Cursor cursor = null;
        try {
            Object controller = getFlymeDbController(launcher, loader);
            if (controller == null) {
                return;
            }
            Method queryMethod = controller.getClass().getMethod("query",
                    String.class, String[].class, String.class, String[].class, String.class);
            cursor = (Cursor) queryMethod.invoke(controller,
                    "favorites",
                    new String[]{"_id", "intent", "container", "cellX", "cellY", "itemType", "cloneId"},
                    "screen = ?",
                    new String[]{String.valueOf(PRIVATE_RUNNING_SCREEN_ID)},
                    null);
            if (cursor == null) {
                return;
            }
            int idCol = cursor.getColumnIndex("_id");
            int intentCol = cursor.getColumnIndex("intent");
            int containerCol = cursor.getColumnIndex("container");
            int itemTypeCol = cursor.getColumnIndex("itemType");
            int cloneIdCol = cursor.getColumnIndex("cloneId");
            // cloneId is optional; when its column is missing, every row counts as cloneId 0.
            if (idCol < 0 || intentCol < 0 || containerCol < 0 || itemTypeCol < 0) {
                return;
            }
            Map<String, Integer> topLevelIdsByPkg = new HashMap<>();
            boolean hasFolders = false;
            while (cursor.moveToNext()) {
                int itemType = cursor.getInt(itemTypeCol);
                int container = cursor.getInt(containerCol);
                // itemType 2 = folder, 0 = application; container -100 = desktop
                if (itemType == 2 && container == -100) {
                    hasFolders = true;
                    continue;
                }
                if (itemType != 0 || container != -100) {
                    continue;
                }
                // Rows with a non-zero cloneId are skipped, so only the first plain row of each
                // package is moved; putIfAbsent keeps the earliest _id if a package appears twice.
                int cloneId = cloneIdCol >= 0 ? cursor.getInt(cloneIdCol) : 0;
                if (cloneId != 0) {
                    continue;
                }
                String pkg = parsePackageFromIntentUri(cursor.getString(intentCol));
                if (pkg != null) {
                    topLevelIdsByPkg.putIfAbsent(pkg, cursor.getInt(idCol));
                }
            }
            // The cursor is closed and cleared before the updates run; the finally block covers
            // exits taken while the cursor is still open.
            cursor.close();
            cursor = null;
            if (topLevelIdsByPkg.isEmpty() || hasFolders) {
                return;
            }
            int numColumns = readNumColumns(launcher, loader);
            Method updateMethod = controller.getClass().getMethod("update",
                    String.class, ContentValues.class, String.class, String[].class);
            // Packages without a matching row take no slot, so the icons stay packed. With 4
            // columns, slot 5 goes to cellX 1, cellY 1, and slot 3 goes to cellX 3, cellY 0. Any
            // exception stops the loop and leaves the earlier updates in place.
            int slot = 0;
            for (String pkg : orderedPackages) {
                Integer id = topLevelIdsByPkg.get(pkg);
                if (id == null) {
                    continue;
                }
                ContentValues values = new ContentValues(2);
                values.put("cellX", slot % numColumns);
                values.put("cellY", slot / numColumns);
                updateMethod.invoke(controller, "favorites", values, "_id = ?",
                        new String[]{String.valueOf(id)});
                slot++;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Calls the static get(Context) on the loaded controller class; a class that is missing or
     * fails to load throws to the caller, which catches it.
     */
    private static Object getFlymeDbController(Context launcher, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> modelClass = loader.loadClass(
                "com.meizu.flyme.launcher.model.FlymeModelDbController");
        Method getMethod = modelClass.getMethod("get", Context.class);
        return getMethod.invoke(null, launcher);
    }

    /**
     * Reads the column count through the grid profile of the app state; any failure or
     * non-positive value falls back to 4, which keeps the modulo and division in the sync loop
     * from getting a zero divisor.
     */
    private static int readNumColumns(Context launcher, ClassLoader loader) {
        try {
            Class<?> appStateCls = loader.loadClass("com.android.launcher3.LauncherAppState");
            Object appState = appStateCls.getMethod("getInstance", Context.class).invoke(null, launcher);
            Object idp = appState.getClass().getMethod("getInvariantDeviceProfile").invoke(appState);
            Field numColumnsField = idp.getClass().getField("numColumns");
            int columns = numColumnsField.getInt(idp);
            if (columns > 0) {
                return columns;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return 4;
    }

    /**
     * The component's package wins over intent.getPackage(). Blank input, unparsable input or an
     * invalid name gives null, so that row is left out of the sync.
     */
    private static String parsePackageFromIntentUri(String uri) {
        if (uri == null || uri.isEmpty()) {
            return null;
        }
        try {
            Intent intent = Intent.parseUri(uri, 0);
            ComponentName component = intent.getComponent();
            if (component != null && isValidPackageName(component.getPackageName())) {
                return component.getPackageName();
            }
            String pkg = intent.getPackage();
            return isValidPackageName(pkg) ? pkg : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
