/*
 * Enables an extra workspace row in the launcher process by redirecting its databases, shared
 * preferences, files, backups and widget host IDs to separate storage, then raising the grid's row
 * count by one and shrinking cells so the rows fit. The storage and widget-host hooks consult
 * enabled(), which decides once per process, under a lock, whether the preference is on, the
 * display fits and the launcher version matches, and prepares the isolated storage when all hold.
 * The grid, drag, delete and backup hooks only read the active flag.
 */
package dev.ralrolio.flymemod;

import android.appwidget.AppWidgetHost;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import io.github.libxposed.api.XposedInterface;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BiConsumer;

/** Adds an extra workspace row to the Flyme launcher, backed by isolated storage. */
final class LauncherExtraRowHooks {
    private static final String PACKAGE = "com.meizu.flyme.launcher";
    private static final String IDP = "com.android.launcher3.InvariantDeviceProfile";
    private final SharedPreferences preferences;
    private final BiConsumer<String, Throwable> log;
    /**
     * The target row count, set only while the initGrid hook runs on this thread so the
     * partner-override hook can reapply it; the previous value is restored so nested calls keep
     * the outer value.
     */
    private final ThreadLocal<Integer> desiredRows = new ThreadLocal<>();
    private Context application;
    /**
     * The volatile flags let hook threads read the decision without taking the lock; preparing is
     * only touched inside the synchronized decideEnabled.
     */
    private volatile boolean active;
    private volatile boolean installed;
    private boolean preparing;
    private volatile boolean decided;

    LauncherExtraRowHooks(SharedPreferences preferences, BiConsumer<String, Throwable> log) {
        this.preferences = preferences;
        this.log = log;
    }

    private boolean enabled(Context context) {
        // Once decided, no lock is taken and other packages always get false.
        if (!installed) return false;
        if (decided) {
            return active && PACKAGE.equals(context.getPackageName());
        }
        return decideEnabled(context);
    }

    private synchronized boolean decideEnabled(Context context) {
        if (!installed || !PACKAGE.equals(context.getPackageName())) return false;
        // The lock is re-entrant, so a call made by the preparation itself sees active still false
        // and uses native paths instead of recursing.
        if (decided || preparing) return active;
        preparing = true;
        try {
            if (preferences.getBoolean("launcher_extra_row", false)
                    && LauncherExtraRowDevice.isSupported(context)) {
                long version = context.getPackageManager().getPackageInfo(PACKAGE, 0)
                        .getLongVersionCode();
                // Only this exact version code is accepted; any other version keeps the native
                // layout.
                if (version == 13000000L) {
                    LauncherExtraRowStorage.prepare(context, log);
                    Context protectedContext = context.createDeviceProtectedStorageContext();
                    // Also prepare device-protected storage when it is a separate directory.
                    if (!protectedContext.getDataDir().equals(context.getDataDir())) {
                        LauncherExtraRowStorage.prepare(protectedContext, log);
                    }
                    // Setting active only after storage exists keeps every hook on native paths
                    // until the isolated directories are ready; application is therefore non-null
                    // whenever active is true.
                    application = context;
                    active = true;
                    log.accept(
                            "Launcher extra row: isolated database and preferences selected for this process",
                            null
                    );
                }
            }
        } catch (Exception error) {
            // A failure before active is set leaves the native layout for the rest of the process,
            // because decided is still set in finally.
            log.accept(
                    "Cannot initialize isolated launcher layout; keeping native layout", error
            );
        } finally {
            preparing = false;
            decided = true;
        }
        return active;
    }

    /**
     * All reflective handles are resolved before the first hook is registered, so a missing member
     * throws without any hook installed.
     */
    void install(
            ClassLoader loader, BiConsumer<Executable, XposedInterface.Hooker> hook
    ) throws ReflectiveOperationException {
        Class<?> contextImpl = loader.loadClass("android.app.ContextImpl");
        Class<?> idpClass = loader.loadClass(IDP);
        Class<?> display = loader.loadClass("com.android.launcher3.InvariantDeviceProfile$DisplayOption");
        Class<?> grid = loader.loadClass("com.android.launcher3.InvariantDeviceProfile$GridOption");
        Class<?> info = loader.loadClass("com.android.launcher3.util.DisplayController$Info");
        Class<?> flymeDp = loader.loadClass("com.meizu.flyme.launcher.deviceprofile.FlymeDeviceProfile");
        Field gridField = accessible(display.getDeclaredField("grid"));
        Field gridRows = accessible(grid.getDeclaredField("numRows"));
        Field idpRows = idpClass.getField("numRows");
        Field parentProfile = accessible(flymeDp.getDeclaredField("mParentDeviceProfile"));
        Field inv = loader.loadClass("com.android.launcher3.DeviceProfile").getField("inv");
        Method databasePath = contextImpl.getDeclaredMethod("getDatabasePath", String.class);
        Method sharedPrefsPath = contextImpl.getDeclaredMethod(
                "getSharedPreferences", File.class, int.class
        );
        Method databaseList = contextImpl.getDeclaredMethod("databaseList");
        Method filesDir = contextImpl.getDeclaredMethod("getFilesDir");
        Method initGrid = idpClass.getDeclaredMethod(
                "initGrid", Context.class, info, display
        );
        Method partner = idpClass.getDeclaredMethod(
                "applyPartnerDeviceProfileOverrides", Context.class, DisplayMetrics.class
        );
        Method cellHeight = flymeDp.getDeclaredMethod("getWorkspaceGridCellHeight");
        Class<?> dragListener = loader.loadClass("com.meizu.flyme.launcher.dragndrop.GlobalItemDragListener");
        Class<?> dragItem = loader.loadClass("com.meizu.flyme.launcher.dragndrop.LauncherGlobalDragItemInfo");
        Class<?> pendingWidget = loader.loadClass("com.android.launcher3.widget.PendingAppWidgetHostView");
        Field mSourceDragView = accessible(dragListener.getDeclaredField("mSourceDragView"));
        Field mItem = accessible(dragListener.getDeclaredField("mItem"));
        Field mBoundWidget = dragItem.getField("mBoundWidget");
        Method isLauncherSource = dragItem.getDeclaredMethod("isLauncherSource");
        Method getLauncherDragItemInfo = dragItem.getDeclaredMethod("getLauncherDragItemInfo");
        Method processBeforeDrag = dragListener.getDeclaredMethod("processLauncherViewBeforeDragStart");
        Field mLauncher = accessible(dragListener.getDeclaredField("mLauncher"));
        Method isInEditMode = loader.loadClass("com.android.launcher3.Launcher").getMethod("isInEditMode");
        Method showWidgetMenu = loader.loadClass(
                "com.android.launcher3.popup.PopupContainerWithArrow"
        ).getDeclaredMethod(
                "showForWidget",
                loader.loadClass("com.android.launcher3.widget.LauncherAppWidgetHostView")
        );

        // Returns the isolated path for the requested name without calling the original method.
        hook.accept(databasePath, chain -> {
            Context context = (Context) chain.getThisObject();
            if (!enabled(context)) return chain.proceed();
            return LauncherExtraRowStorage.path(
                    context, "databases", (String) chain.getArg(0)
            );
        });
        hook.accept(sharedPrefsPath, chain -> {
            Context context = (Context) chain.getThisObject();
            if (!enabled(context)) return chain.proceed();
            // Only the file argument is replaced, keeping its name but moving it under isolated
            // shared_prefs, so the original method still opens and caches the preferences.
            Object[] args = chain.getArgs().toArray();
            args[0] = LauncherExtraRowStorage.path(
                    context, "shared_prefs", ((File) args[0]).getName()
            );
            return chain.proceed(args);
        });
        hook.accept(databaseList, chain -> {
            Context context = (Context) chain.getThisObject();
            if (!enabled(context)) return chain.proceed();
            // The placeholder name only serves to reach the isolated databases directory; a
            // missing directory yields an empty array instead of null.
            String[] names = LauncherExtraRowStorage.path(context, "databases", "unused")
                    .getParentFile().list();
            return names == null ? new String[0] : names;
        });
        hook.accept(filesDir, chain -> {
            Context context = (Context) chain.getThisObject();
            return enabled(context)
                    ? LauncherExtraRowStorage.path(context, "files", "unused").getParentFile()
                    : chain.proceed();
        });

        // Move the launcher's widget hosts (1024 and 1026) to private host IDs.
        for (Constructor<?> constructor : AppWidgetHost.class.getDeclaredConstructors()) {
            // Only constructors beginning with (Context, int) are hooked, since they carry the
            // host ID as the second argument.
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length < 2 || parameters[0] != Context.class
                    || parameters[1] != int.class) {
                continue;
            }
            hook.accept(constructor, chain -> {
                int hostId = (Integer) chain.getArg(1);
                if ((hostId != 1024 && hostId != 1026)
                        || !enabled((Context) chain.getArg(0))) {
                    return chain.proceed();
                }
                Object[] args = chain.getArgs().toArray();
                // The offset from 1024 is kept: 1024 maps to WIDGET_HOST and 1026 to WIDGET_HOST +
                // 2.
                args[1] = LauncherExtraRowPolicy.WIDGET_HOST + hostId - 1024;
                return chain.proceed(args);
            });
        }
        // Ignore deletion of widget IDs that this host does not own.
        hook.accept(
                AppWidgetHost.class.getDeclaredMethod("deleteAppWidgetId", int.class),
                chain -> {
                    // When active, deleting an ID missing from this host's getAppWidgetIds returns
                    // null and skips the original; otherwise deletion proceeds normally.
                    if (active) {
                        int requested = (Integer) chain.getArg(0);
                        boolean owned = false;
                        for (int id : ((AppWidgetHost) chain.getThisObject()).getAppWidgetIds()) {
                            if (id == requested) owned = true;
                        }
                        if (!owned) return null;
                    }
                    return chain.proceed();
                }
        );

        hook.accept(initGrid, chain -> {
            if (!enabled((Context) chain.getArg(0))) return chain.proceed();
            // The grid option object is shared, so its row count is raised only for the duration
            // of initGrid, under the option's lock, and restored in finally. Example: a 6-row
            // option reads as 7 during the call and 6 afterwards.
            Object option = gridField.get(chain.getArg(2));
            synchronized (option) {
                int base = gridRows.getInt(option);
                Integer previous = desiredRows.get();
                desiredRows.set(base + 1);
                gridRows.setInt(option, base + 1);
                try {
                    return chain.proceed();
                } finally {
                    gridRows.setInt(option, base);
                    if (previous == null) desiredRows.remove();
                    else desiredRows.set(previous);
                }
            }
        });
        hook.accept(partner, chain -> {
            Object result = chain.proceed();
            // Non-null only inside the initGrid hook on this same thread, so calls outside it
            // leave numRows alone.
            Integer rows = desiredRows.get();
            // Reapply the extra row after partner overrides.
            if (active && rows != null) idpRows.setInt(chain.getThisObject(), rows);
            return result;
        });
        hook.accept(cellHeight, chain -> {
            // Scales the native cell height by (rows - 1) / rows using the current row count.
            // Example: native 300 with 7 rows gives round(300 * 6 / 7) = 257.
            int original = (Integer) chain.proceed();
            if (!active) return original;
            // Reaches the row count through this profile's mParentDeviceProfile and its inv field.
            Object idp = inv.get(parentProfile.get(chain.getThisObject()));
            int rows = idpRows.getInt(idp);
            // Row counts of 1 or less return the native height rather than a zero-factor height.
            return rows > 1 ? LauncherExtraRowPolicy.rowHeight(original, rows) : original;
        });

        // Detach a pending widget view from its parent before dragging and bind it to the drag item.
        hook.accept(processBeforeDrag, chain -> {
            Object result = chain.proceed();
            if (!active) return result;
            Object view = mSourceDragView.get(chain.getThisObject());
            Object item = mItem.get(chain.getThisObject());
            // Continues only for an unbound pending widget view from the launcher whose tag is the
            // same object the drag item reports (identity comparison).
            if (item == null || !pendingWidget.isInstance(view)
                    || mBoundWidget.get(item) != null
                    || !Boolean.TRUE.equals(isLauncherSource.invoke(item))) {
                return result;
            }
            View hostView = (View) view;
            if (hostView.getTag() == null
                    || getLauncherDragItemInfo.invoke(item) != hostView.getTag()) return result;
            ViewParent parent = hostView.getParent();
            if (!(parent instanceof ViewGroup group)) return result;
            Object launcher = mLauncher.get(chain.getThisObject());
            // Outside edit mode the widget menu is shown before the view is detached.
            if (!Boolean.TRUE.equals(isInEditMode.invoke(launcher))) {
                showWidgetMenu.invoke(null, view);
            }
            // Detaching the view and storing it in mBoundWidget hands the view over to the drag
            // item.
            group.removeView(hostView);
            mBoundWidget.set(item, view);
            return result;
        });

        // Redirect launcher backup and restore into the isolated storage.
        for (String method : new String[] {
            "getLocalBackupPath", "getLocalRestorePath"
        }) {
            hook.accept(
                    loader.loadClass("com.meizu.flyme.launcher.backup.MzLauncherBackupHelper")
                            .getDeclaredMethod(method), chain -> {
                        // Backup and restore share one layout-backup directory created on demand;
                        // the returned path ends with a separator.
                        if (!active) return chain.proceed();
                        File files = LauncherExtraRowStorage.path(
                                application, "files", "layout-backup"
                        );
                        if (!files.isDirectory() && !files.mkdirs()) {
                            throw new IllegalStateException("Cannot create isolated launcher backup");
                        }
                        return files.getAbsolutePath() + File.separator;
                    }
            );
        }
        // Set last, so enabled() stays false if any earlier step threw.
        installed = true;
    }

    /**
     * Lets the hooks read and write private fields of the launcher classes.
     */
    private static Field accessible(Field field) {
        field.setAccessible(true);
        return field;
    }
}
