/*
 * Adds a row for a fixed package to a caller-owned list of per-app night-mode rows when that
 * package is installed but not yet listed, then re-sorts the list. The constructor resolves, once
 * and by reflection, the row's no-argument constructor and accessors, the manager's "j" lookup and
 * the constructor of its nested "$a" comparator. ensure collects target packages, calls
 * ensurePackage for each, and sorts only when at least one row was appended. The list passed in
 * must be mutable, because rows are added to it and sorted in place.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

final class NightModeSpecialEntries {

    private static final String GOOGLE = "com.google.android.gms";

    private final Constructor<?> create;
    private final Constructor<?> order;
    private final Method packageName;
    private final Method setPackage;
    private final Method setTitle;
    private final Method setNight;
    private final Method readNight;

    NightModeSpecialEntries(Class<?> manager, Class<?> row)
        throws ReflectiveOperationException {
        create = row.getDeclaredConstructor();
        packageName = row.getDeclaredMethod("getPackageName");
        setPackage = row.getDeclaredMethod("setPackageName", String.class);
        setTitle = row.getDeclaredMethod("setTitle", CharSequence.class);
        setNight = row.getDeclaredMethod("setNightModeEnabled", boolean.class);
        // The manager's current answer for a package seeds the new row's night flag, so an added
        // row shows the same state the manager would report.
        readNight = manager.getDeclaredMethod("j", String.class);
        // The nested "$a" class is built with the manager as its constructor argument and is used
        // as a Comparator to restore the list's order after appending.
        order = Class.forName(manager.getName() + "$a", false, manager.getClassLoader())
            .getDeclaredConstructor(manager);
        order.setAccessible(true);
    }

    boolean ensure(Context context, Object manager, List<?> rows) throws ReflectiveOperationException {
        var packages = new LinkedHashSet<String>();
        packages.add(GOOGLE);

        boolean added = false;
        // Non-short-circuit |= so every package is still processed after an earlier one added a
        // row.
        for (String pkg : packages) added |= ensurePackage(context, manager, rows, pkg);
        if (added) {
            @SuppressWarnings("unchecked")
            var mutable = (List<Object>) rows;
            @SuppressWarnings("unchecked")
            var sorter = (Comparator<Object>) order.newInstance(manager);
            mutable.sort(sorter);
        }
        return added;
    }

    private boolean ensurePackage(Context context, Object manager, List<?> rows, String pkg)
        throws ReflectiveOperationException {
        for (Object row : rows) {
            // A package already in the list means no change, so repeated calls never add
            // duplicates.
            if (pkg.equals(packageName.invoke(row))) return false;
        }

        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            // An uninstalled package gets no row and does not trigger a re-sort.
            return false;
        }

        CharSequence label = info.loadLabel(context.getPackageManager());
        // A null or empty label would give a blank title, so such a package is skipped.
        if (label == null || label.length() == 0) return false;

        Object row = create.newInstance();
        setPackage.invoke(row, pkg);
        setTitle.invoke(row, label.toString());
        setNight.invoke(row, readNight.invoke(manager, pkg));

        @SuppressWarnings("unchecked")
        var mutable = (List<Object>) rows;
        mutable.add(row);
        return true;
    }
}
