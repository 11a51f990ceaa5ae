/*
 * Puts a Google Settings entry back into a Settings home dashboard by reflecting on its classes
 * and hooking two methods. install looks up the dashboard, adapter and tile members by name and
 * hooks the background loading task and the tile's title lookup. It then registers a listener for
 * the preference. When "settings_home_force_google" is on and a finished load lacks the link, the
 * task hook builds a tile through TileUtils.loadTile and posts it to the main thread to be
 * appended. A change to the preference reloads every recorded page, and only the first error is
 * logged.
 */
package dev.ralrolio.flymemod;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.view.View;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Adds the Google Settings link back to the Settings home list when it is missing. */
final class SettingsHomeGoogleHooks {
    private static final String HOME = "com.meizu.settings.home.FlymeDashboardSummary";
    private static final String GOOGLE = "com.google.android.gms";
    private static final String LINK = "com.google.android.gms.app.settings.GoogleSettingsIALink";

    /** Home pages that have loaded their tiles, reloaded when the preference changes. */
    private final Map<Object, Boolean> pages = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Flipped by report so that only the first error is logged.
     */
    private final AtomicBoolean failure = new AtomicBoolean();
    private final SharedPreferences preferences;
    private final BiConsumer<String, Throwable> log;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set only around the loadTile call on the loading thread, so the getTitle hook can tell that
     * the tile being built is the injected Google tile; it is removed in a finally block so other
     * tiles on that thread are not affected.
     */
    private final ThreadLocal<ActivityInfo> loadingGoogle = new ThreadLocal<>();
    /**
     * getView and reload are assigned in install and used only by refresh; the listener is
     * registered as the last step of install, so refresh never runs with them unset.
     */
    private Method getView;
    private Method reload;
    private final SharedPreferences.OnSharedPreferenceChangeListener changes =
            (shared, key) -> {
                // A null key, which Android delivers when the preferences file is cleared, also
                // triggers a reload.
                if (key == null || "settings_home_force_google".equals(key)) refresh();
            };

    SettingsHomeGoogleHooks(SharedPreferences preferences, BiConsumer<String, Throwable> log) {
        this.preferences = preferences;
        this.log = log;
    }

    void install(
            ClassLoader loader,
            ThemeColorHooks.Installer install,
            Consumer<Executable> deoptimize) {
        try {
            Class<?> dashboard = Class.forName(HOME, false, loader);
            Class<?> loadingTask = Class.forName(HOME + "$LoadingTask", false, loader);
            // this$0 is the synthetic outer-instance field of an inner class; it gives the task
            // hook the dashboard page that started the load.
            Field outer = loadingTask.getDeclaredField("this$0");
            outer.setAccessible(true);

            Field adapterField = dashboard.getField("mAdapter");
            Class<?> adapterType = Class.forName(
                    "com.meizu.settings.home.FlymeDashboardSummaryAdapter", false, loader);
            Field tileListField = adapterType.getField("mTileList");
            Method notifySettingsRows = adapterType.getMethod("notifyDataSetChanged");
            getView = dashboard.getMethod("getView");
            Method getActivity = dashboard.getMethod("getActivity");
            reload = dashboard.getDeclaredMethod("initDashboardTileList", boolean.class);
            Class<?> tileType = Class.forName("com.android.settingslib.drawer.Tile", false, loader);
            Field tilePackage = tileType.getField("mComponentPackage");
            Field tileComponent = tileType.getField("mComponentName");
            Field tileIcon = tileType.getField("mIcon");
            Field tileDrawable = tileType.getField("mDrawable");
            Field immersiveType = tileType.getField("mImmersiveType");
            Method loadTile = Class.forName(
                            "com.android.settingslib.drawer.TileUtils", false, loader)
                    .getDeclaredMethod(
                            "loadTile", Context.class, UserHandle.class, Map.class, String.class,
                            List.class, Intent.class, Bundle.class, ComponentInfo.class);

            // Returns the original title unless it is null and the title is for the Google tile
            // built on this thread; in that case the activity's label is used and also stored in
            // mTitle, so later calls do not come back empty.
            install.hook(tileType.getDeclaredMethod("getTitle", Context.class), chain -> {
                Object result = chain.proceed();
                ActivityInfo googleLink = loadingGoogle.get();
                Object tile = chain.getThisObject();
                if (result != null || googleLink == null
                        || !GOOGLE.equals(tilePackage.get(tile))
                        || !LINK.equals(tileComponent.get(tile))) return result;
                CharSequence label = googleLink.loadLabel(((Context) chain.getArg(0)).getPackageManager());
                // With no usable label the null title is returned unchanged.
                if (label == null || label.length() == 0) return result;
                tileType.getField("mTitle").set(tile, label.toString());
                return label;
            });
            deoptimize.accept(loadTile);
            install.hook(loadingTask.getDeclaredMethod("doInBackground", Object[].class), chain -> {
                Object page = outer.get(chain.getThisObject());
                // The page is recorded before the original load and before the preference is
                // checked, so a page that loaded while the option was off is still reloaded when
                // the option is turned on; weak keys let closed pages drop out.
                pages.put(page, true);
                Object result = chain.proceed();
                if (!preferences.getBoolean("settings_home_force_google", false)) return result;
                try {
                    Object adapter = adapterField.get(page);
                    Activity activity = (Activity) getActivity.invoke(page);
                    if (adapter == null || activity == null) return result;
                    List<Object> tiles = (List<Object>) tileListField.get(adapter);
                    if (tiles == null) return result;
                    // If the original load already produced the link, nothing is injected, which
                    // prevents a duplicate.
                    for (Object tile : tiles) {
                        if (GOOGLE.equals(tilePackage.get(tile)) && LINK.equals(tileComponent.get(tile))) {
                            return result;
                        }
                    }
                    // GET_META_DATA is needed because the metadata bundle is passed to loadTile;
                    // an uninstalled package throws NameNotFoundException, which is caught below.
                    ActivityInfo googleLink = activity.getPackageManager().getActivityInfo(
                            new ComponentName(GOOGLE, LINK), PackageManager.GET_META_DATA);
                    // A disabled activity, a disabled app or missing metadata leaves the list as
                    // loaded.
                    if (!googleLink.enabled || !googleLink.applicationInfo.enabled
                            || googleLink.metaData == null) return result;
                    List<Object> loadedTiles = new ArrayList<>();
                    loadingGoogle.set(googleLink);
                    try {
                        // loadTile fills loadedTiles; the thread-local set just above lets the
                        // getTitle hook supply the title during this call.
                        loadTile.invoke(null, activity, android.os.Process.myUserHandle(), new HashMap<>(),
                                null, loadedTiles, new Intent().setComponent(new ComponentName(GOOGLE, LINK)),
                                googleLink.metaData, googleLink);
                    } finally {
                        loadingGoogle.remove();
                    }
                    // Only the first tile matching the package and component is used; the break
                    // after posting stops the loop.
                    for (Object tile : loadedTiles) {
                        if (!GOOGLE.equals(tilePackage.get(tile))
                                || !LINK.equals(tileComponent.get(tile))) continue;
                        Resources settingsResources = activity.getResources();
                        int id = settingsResources.getIdentifier(
                                "google_settings_icon", "drawable", "com.android.settings");
                        // The icon comes from the Settings package's "google_settings_icon"
                        // drawable; an id of 0 means it was not found, and then no tile is added.
                        if (id == 0) return result;
                        Icon icon = Icon.createWithResource(activity, id);
                        tileIcon.set(tile, icon);
                        tileDrawable.set(tile, icon.loadDrawable(activity));
                        immersiveType.setInt(tile, 3);
                        // The list is changed on the main thread. By then the page may have
                        // reloaded or the option may be off, so the preference, the adapter
                        // identity and the list identity are checked again, and so is the absence
                        // of the link, before the tile is appended and the adapter notified.
                        main.post(() -> {
                            try {
                                if (!preferences.getBoolean("settings_home_force_google", false)
                                        || adapterField.get(page) != adapter
                                        || tileListField.get(adapter) != tiles) return;
                                for (Object current : tiles) {
                                    if (GOOGLE.equals(tilePackage.get(current))
                                            && LINK.equals(tileComponent.get(current))) return;
                                }
                                tiles.add(tile);
                                notifySettingsRows.invoke(adapter);
                            } catch (ReflectiveOperationException | RuntimeException failure) {
                                report(failure);
                            }
                        });
                        break;
                    }
                } catch (PackageManager.NameNotFoundException missing) {
                    // Google Settings is not installed; leave the home list unchanged.
                } catch (ReflectiveOperationException | RuntimeException failure) {
                    report(failure);
                }
                return result;
            });
            deoptimize.accept(loadingTask.getDeclaredMethod("doInBackground", Object[].class));
            preferences.registerOnSharedPreferenceChangeListener(changes);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            report(failure);
        }
    }

    private void refresh() {
        List<Object> activePages;
        // Iterating a synchronizedMap's key view needs the map's lock, so a copy is taken under
        // the lock and the reflective calls run outside it.
        synchronized (pages) { activePages = new ArrayList<>(pages.keySet()); }
        for (Object page : activePages) {
            try {
                View view = (View) getView.invoke(page);
                if (view != null) {
                    // The reload runs on the view's UI thread with true; a page whose view is null
                    // is skipped but stays recorded for the next change.
                    view.post(() -> {
                        try {
                            reload.invoke(page, true);
                        } catch (ReflectiveOperationException | RuntimeException failure) {
                            report(failure);
                        }
                    });
                }
            } catch (ReflectiveOperationException | RuntimeException failure) {
                report(failure);
            }
        }
    }

    private void report(Throwable error) {
        // compareAndSet lets exactly one caller log, even when errors arise on the loading and
        // main threads at once.
        if (failure.compareAndSet(false, true)) {
            log.accept("Cannot restore registered Google Settings home link", error);
        }
    }
}
