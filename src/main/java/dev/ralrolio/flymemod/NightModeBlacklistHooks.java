/*
 * Hooks a Flyme forced-dark class reached by reflection. filterBlackList is either replaced or
 * given fresh data. listenNightModeSwitch adds per-instance content observers, and a preference
 * listener re-runs onBlackListChanged on every observed instance. With whitelist mode on, the
 * class's mode field is set directly from the whitelist global setting. With only the
 * special-packages flag on, the blacklist field is reloaded from global settings before the
 * original runs. With both off, the original code runs unchanged. initNightMode and
 * attachApplication are passed to the deoptimize callback.
 */
package dev.ralrolio.flymemod;

import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Hooks Flyme's native forced-dark injector so it follows the module's blacklist or whitelist
 * setting and refreshes when the related global settings or preferences change. */
final class NightModeBlacklistHooks {
    private static final String TYPE = "flyme.widget.FlymeDarkModeInjectImpl";
    private final SharedPreferences preferences;
    /**
     * Instances that already have observers, held with weak keys; guards against registering
     * twice.
     */
    private final Set<Object> registered = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener changes;

    NightModeBlacklistHooks(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    private boolean whitelist() {
        return preferences.getBoolean("dark_app_whitelist_mode", false);
    }

    private boolean enabled() {
        return preferences.getBoolean("dark_app_special_packages", false);
    }

    void install(ClassLoader classLoader, SignalHooks.Installer hook,
            Consumer<Method> deoptimize, BiConsumer<String, Throwable> log)
            throws ReflectiveOperationException {
        // All lookups come before any hook, so a missing field or method throws out of install
        // with nothing hooked.
        Class<?> injectClass = Class.forName(TYPE, false, classLoader);
        Field application = injectClass.getDeclaredField("mApplication");
        application.setAccessible(true);
        Method refresh = injectClass.getDeclaredMethod("onBlackListChanged");
        refresh.setAccessible(true);
        Field mode = injectClass.getDeclaredField("mMzNightModeUseOf");
        mode.setAccessible(true);
        Field initialized = injectClass.getDeclaredField("mHaveInit");
        initialized.setAccessible(true);
        Field black = injectClass.getDeclaredField("mAppBlackList");
        black.setAccessible(true);

        hook.hook(TYPE, "filterBlackList", chain -> {
            // With both preferences off, the original behaviour is kept.
            if (!enabled() && !whitelist()) return chain.proceed();
            Application app = (Application) application.get(chain.getThisObject());
            // Whitelist mode takes precedence when both preferences are on.
            if (app != null && whitelist()) {
                // Whitelist mode: force dark (3) only for listed packages, otherwise honor the app (2).
                ContentResolver cr = app.getContentResolver();
                String raw = Settings.Global.getString(cr, NightModeWhitelistPolicy.KEY);
                mode.setInt(chain.getThisObject(),
                        NightModeWhitelistPolicy.contains(raw, app.getPackageName()) ? 3 : 2);
                // Marks the instance initialised and returns true without calling the original, so
                // its own blacklist filtering is skipped.
                initialized.setBoolean(chain.getThisObject(), true);
                return true;
            }
            if (app != null) {
                // Overwrites the field with the current global value before the original method
                // runs.
                black.set(chain.getThisObject(), Settings.Global.getString(
                        app.getContentResolver(), NightModeWhitelistPolicy.BLACKLIST_KEY));
            }
            return chain.proceed();
        });

        hook.hook(TYPE, "listenNightModeSwitch", chain -> {
            // The original runs first; observers are added afterwards.
            Object result = chain.proceed();
            if (!enabled() && !whitelist()) return result;
            Object instance = chain.getThisObject();
            Application app = (Application) application.get(instance);
            if (app == null) return result;
            // The lock makes each instance register its observers once, even under concurrent
            // calls.
            synchronized (registered) {
                if (registered.contains(instance)) return result;
                try {
                    ContentResolver cr = app.getContentResolver();
                    cr.registerContentObserver(Settings.Global.getUriFor(
                            NightModeWhitelistPolicy.BLACKLIST_KEY), false,
                            new ContentObserver(new Handler(Looper.getMainLooper())) {
                        @Override
                        public void onChange(boolean selfChange, Uri uri) {
                            // The blacklist observer refreshes in either mode; the whitelist
                            // observer below does so only in whitelist mode.
                            if (!enabled() && !whitelist()) return;
                            try {
                                refresh.invoke(instance);
                            } catch (ReflectiveOperationException | RuntimeException e) {
                                log.accept("Cannot refresh native dark-mode blacklist", e);
                            }
                        }
                    });
                    cr.registerContentObserver(Settings.Global.getUriFor(
                            NightModeWhitelistPolicy.KEY), false,
                            new ContentObserver(new Handler(Looper.getMainLooper())) {
                        @Override
                        public void onChange(boolean selfChange, Uri uri) {
                            if (!whitelist()) return;
                            try {
                                refresh.invoke(instance);
                            } catch (ReflectiveOperationException | RuntimeException e) {
                                log.accept("Cannot refresh forced dark whitelist", e);
                            }
                        }
                    });
                    // Marked only after both registrations succeed, so a failure leaves the
                    // instance unmarked and a later call tries again.
                    registered.add(instance);
                } catch (RuntimeException e) {
                    log.accept("Cannot observe native dark-mode blacklist", e);
                }
                return result;
            }
        });

        changes = (p, key) -> {
            // A null key, as when preferences are cleared, also triggers a refresh.
            if (key != null && !"dark_app_whitelist_mode".equals(key)
                    && !"dark_app_special_packages".equals(key)) return;
            new Handler(Looper.getMainLooper()).post(() -> {
                Object[] active;
                // Copies the set under the lock, so the reflective calls run without holding it.
                synchronized (registered) { active = registered.toArray(); }
                for (Object instance : active) {
                    try {
                        refresh.invoke(instance);
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        log.accept("Cannot refresh forced dark policy after setting change", e);
                    }
                }
            });
        };
        preferences.registerOnSharedPreferenceChangeListener(changes);

        deoptimize.accept(injectClass.getDeclaredMethod("initNightMode"));
        deoptimize.accept(injectClass.getDeclaredMethod("attachApplication", Application.class));
    }
}
