/*
 * Hooks launcher and recents classes so that app icons, and the icons on recent-task cards, come
 * from a system-wide icon pack while the "system_application_icon_pack" setting is on. install
 * registers every hook through the given installer. Drawable requests run inside a
 * SystemIconPackClient native scope. The launcher's current pack selection is forwarded to
 * publish, and recent-task cache entries are rebuilt around icons that SystemIconPackClient looks
 * up. publish hands selections to one background thread, which writes them to SystemIconPackStore
 * through a content-provider call. Attached TaskView cards are tracked so refreshCards can reload
 * them.
 */
package dev.ralrolio.flymemod;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class SystemIconPackLauncherHooks {
    private final SharedPreferences settings;
    private final BiConsumer<String, Throwable> log;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Views are held weakly, so cards that are collected leave the set without being removed
     * explicitly.
     */
    private final Set<View> cards = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * A single thread runs the publication loops one at a time and in order. It is a daemon, so it
     * does not keep the process alive.
     */
    private final ExecutorService publisher =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "FlymeIconSelection");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Created once, on the first TaskView attach. refreshCards calls its onChange directly to
     * reload every attached card.
     */
    private ContentObserver observer;
    private SharedPreferences.OnSharedPreferenceChangeListener changes;
    /**
     * requested is the newest selection asked for, published is the last one written successfully,
     * and publishing marks an active worker loop; all three are guarded by this object's lock.
     */
    private String requested, published;
    private boolean publishing;

    SystemIconPackLauncherHooks(SharedPreferences settings, BiConsumer<String, Throwable> log) {
        this.settings = settings;
        this.log = log;
    }

    /**
     * Every class and member is looked up eagerly, so a missing one throws out of install, and any
     * hooks registered before that point stay in place.
     */
    void install(
            ClassLoader classLoader, SignalHooks.Installer hook, Consumer<Method> deopt
    ) throws ReflectiveOperationException {
        Class<?> utils = classLoader.loadClass("com.android.launcher3.Utilities");
        Class<?> item = classLoader.loadClass("com.android.launcher3.model.data.ItemInfo");
        Method fullDrawable = utils.getDeclaredMethod(
                "getFullDrawable", android.content.Context.class, item,
                int.class, int.class, boolean.class);
        hook.hook(utils.getName(), fullDrawable.getName(), chain -> {
            if (!settings.getBoolean("system_application_icon_pack", false)) {
                return chain.proceed();
            }
            // try-with-resources closes the scope even when proceed throws.
            try (SystemIconPackClient.NativeScope ignored
                    = SystemIconPackClient.nativeScope()) {
                return chain.proceed();
            }
        }, android.content.Context.class, item, int.class, int.class,
                boolean.class);
        deopt.accept(fullDrawable);

        Class<?> dragView = classLoader.loadClass("com.android.launcher3.dragndrop.DragView");
        // Every DragView method whose name contains setItemInfo is handed to deopt, overloads
        // included.
        for (Method method : dragView.getDeclaredMethods()) {
            if (method.getName().contains("setItemInfo")) {
                deopt.accept(method);
            }
        }

        Class<?> loader = classLoader.loadClass(
                "com.meizu.flyme.launcher.iconpack.AppIconPackLoader");
        Method current = loader.getDeclaredMethod(
                "getCurrentIconPack", android.content.Context.class);
        // The result is unused; the lookup makes install throw before any hook is registered if
        // the method is absent.
        loader.getDeclaredMethod(
                "setCurrentIconPack", android.content.Context.class, String.class);
        // Reads and writes of the current pack are both forwarded; publish drops null values and
        // repeats of the same value.
        hook.hook(loader.getName(), "getCurrentIconPack", chain -> {
            Object value = chain.proceed();
            publish((android.content.Context) chain.getArg(0), (String) value);
            return value;
        }, android.content.Context.class);
        hook.hook(loader.getName(), "setCurrentIconPack", chain -> {
            Object value = chain.proceed();
            publish((android.content.Context) chain.getArg(0),
                    (String) chain.getArg(1));
            return value;
        }, android.content.Context.class, String.class);

        // At application start the current pack is published once, then read again on the main
        // looper whenever ModuleSettings.URI itself changes, since descendants are not observed.
        hook.hook("com.meizu.flyme.launcher.LauncherApplication", "onCreate", chain -> {
            Object value = chain.proceed();
            android.content.Context context = (android.content.Context) chain.getThisObject();
            publish(context, (String) current.invoke(null, context));
            context.getContentResolver().registerContentObserver(
                    ModuleSettings.URI, false,
                    new ContentObserver(main) {
                        @Override
                        public void onChange(boolean self) {
                            try {
                                publish(context, (String) current.invoke(null, context));
                            } catch (ReflectiveOperationException error) {
                                log.accept("Cannot read selected Launcher icon pack",
                                        error);
                            }
                        }
                    });
            return value;
        });

        Class<?> task = classLoader.loadClass("com.android.quickstep.views.TaskView");
        Method reloadTask = task.getMethod(
                "onTaskListVisibilityChanged", boolean.class, int.class);
        // The first attached card sets up the observer, the client listener and the preference
        // listener; later attaches only add themselves to cards.
        hook.hook(task.getName(), "onAttachedToWindow", chain -> {
            Object value = chain.proceed();
            View card = (View) chain.getThisObject();
            cards.add(card);
            if (observer == null) {
                observer = new ContentObserver(main) {
                    @Override
                    public void onChange(boolean self) {
                        // A copy is iterated so that changes to the weak set during reloads cannot
                        // disturb the loop. Detached cards are skipped.
                        for (View item : new ArrayList<>(cards)) {
                            if (item != null && item.isAttachedToWindow()) {
                                try {
                                    reloadTask.invoke(item, true, 1);
                                } catch (ReflectiveOperationException error) {
                                    log.accept("Cannot refresh recent-task pack icon",
                                            error);
                                }
                            }
                        }
                    }
                };
                SystemIconPackClient.addListener(this::refreshCards);
                // Kept in a field because SharedPreferences holds its listeners only weakly.
                // Posting to main keeps card reloads on the main looper, whatever thread reports
                // the change.
                changes = (prefs, key) -> {
                    if ("system_application_icon_pack".equals(key)) {
                        main.post(this::refreshCards);
                    }
                };
                settings.registerOnSharedPreferenceChangeListener(changes);
            }
            return value;
        });

        Class<?> cache = classLoader.loadClass("com.android.quickstep.TaskIconCache");
        Field cacheContext = field(cache, "context");
        Class<?> taskInfo =
                classLoader.loadClass("com.android.systemui.shared.recents.model.Task");
        Field key = taskInfo.getField("key");
        Field description = taskInfo.getField("taskDescription");
        Class<?> taskKey = key.getType();
        Field userId = taskKey.getField("userId");
        Method packageName = taskKey.getMethod("getPackageName");
        Method component = taskKey.getMethod("getComponent");
        Method primaryColor =
                android.app.ActivityManager.TaskDescription.class.getMethod("getPrimaryColor");
        Method bitmapInfo = cache.getDeclaredMethod(
                "getBitmapInfo", android.graphics.drawable.Drawable.class,
                int.class, int.class, boolean.class);
        bitmapInfo.setAccessible(true);
        Class<?> info = classLoader.loadClass("com.android.launcher3.icons.BitmapInfo");
        Method newIcon = info.getMethod("newIcon", android.content.Context.class);
        Class<?> entry =
                classLoader.loadClass("com.android.quickstep.TaskIconCache$TaskCacheEntry");
        Constructor<?> entryFactory = entry.getConstructor(
                android.graphics.drawable.Drawable.class, String.class,
                String.class);
        Method contentDescription = entry.getMethod("getContentDescription");
        Method title = entry.getMethod("getTitle");
        // Calls made while a native scope is already active, or while the setting is off, pass
        // straight through. Otherwise the original entry is computed inside a native scope and
        // then decorated.
        hook.hook(cache.getName(), "getCacheEntry", chain -> {
            if (!settings.getBoolean("system_application_icon_pack", false)
                    || SystemIconPackClient.isNative()) {
                return chain.proceed();
            }
            Object original;
            try (SystemIconPackClient.NativeScope ignored
                    = SystemIconPackClient.nativeScope()) {
                original = chain.proceed();
            }
            // The setting is checked again because it can change while the original entry is being
            // built.
            if (!settings.getBoolean("system_application_icon_pack", false)
                    || original == null) {
                return original;
            }
            Object candidate = chain.getArg(0);
            Object taskKeyValue = key.get(candidate);
            android.content.Context context =
                    (android.content.Context) cacheContext.get(chain.getThisObject());
            ComponentName activity = (ComponentName) component.invoke(taskKeyValue);
            // The lookup uses the package name, the flattened component (null when the key has
            // none), the user id and 0.
            android.graphics.drawable.Drawable icon = SystemIconPackClient.lookup(
                    context, (String) packageName.invoke(taskKeyValue),
                    activity == null ? null : activity.flattenToString(),
                    userId.getInt(taskKeyValue), 0);
            if (icon == null) {
                return original;
            }
            try {
                Object descriptionValue = description.get(candidate);
                // A task without a description gets color 0. Otherwise its primary color tints the
                // rendered bitmap.
                int color = descriptionValue == null ? 0
                        : (Integer) primaryColor.invoke(descriptionValue);
                Object rendered = bitmapInfo.invoke(
                        chain.getThisObject(), icon, userId.getInt(taskKeyValue),
                        color, false);
                // The new entry takes the pack icon but keeps the original entry's content
                // description and title. Any reflective or runtime failure falls back to the
                // original entry.
                return entryFactory.newInstance(
                        (android.graphics.drawable.Drawable) newIcon.invoke(rendered, context),
                        contentDescription.invoke(original), title.invoke(original));
            } catch (ReflectiveOperationException | RuntimeException error) {
                log.accept("Cannot create recent-task icon pack result", error);
                return original;
            }
        }, taskInfo);

        // All declared methods of the pack loader and the panel layout go to deopt, but of the
        // cache class only getCacheEntry, getIcon and getIconInBackground do.
        for (Class<?> hooked : new Class<?>[] {
                loader, cache,
                classLoader.loadClass("com.meizu.flyme.launcher.view.MzLauncherIconPanelLayout")
        }) {
            for (Method method : hooked.getDeclaredMethods()) {
                if (hooked != cache
                        || method.getName().equals("getCacheEntry")
                        || method.getName().equals("getIcon")
                        || method.getName().equals("getIconInBackground")) {
                    deopt.accept(method);
                }
            }
        }
    }

    /**
     * Only fields declared on the given class are found, not inherited ones; setAccessible lets
     * private fields be read.
     */
    private static Field field(Class<?> type, String name)
            throws ReflectiveOperationException {
        Field result = type.getDeclaredField(name);
        result.setAccessible(true);
        return result;
    }

    /**
     * Example: while the worker is sending "A", publish("B") sets requested to "B" and returns,
     * and the worker then sees that "A" differs from "B" and loops to send "B". A second
     * publish("B") during that time returns at the first check. Every accepted value invalidates
     * the client cache, even when no new worker is started.
     */
    private void publish(android.content.Context context, String value) {
        if (value == null) return;
        synchronized (this) {
            if (value.equals(requested) && publishing
                    || value.equals(published) && !publishing) {
                return;
            }
            requested = value;
            SystemIconPackClient.invalidate();
            if (publishing) return;
            publishing = true;
        }
        // The worker holds the application context rather than the context passed in.
        android.content.Context target = context.getApplicationContext();
        publisher.execute(() -> {
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Keep publishing until the last requested pack has been sent.
            while (true) {
                String next;
                boolean written = false;
                synchronized (this) {
                    next = requested;
                }
                try {
                    // A failed call is only logged: published stays unchanged, and the value is
                    // not retried unless it is requested again.
                    target.getContentResolver().call(
                            SystemIconPackStore.URI, "selection",
                            next, null);
                    written = true;
                } catch (RuntimeException error) {
                    log.accept("Cannot publish selected Launcher icon pack", error);
                }
                synchronized (this) {
                    if (written) published = next;
                    // The exit is decided under the lock, so a publish arriving afterwards sees
                    // publishing as false and queues a new worker task.
                    if (next.equals(requested)) {
                        publishing = false;
                        return;
                    }
                }
            }
        });
    }

    private void refreshCards() {
        // Does nothing until a TaskView has attached and created the observer.
        if (observer != null) observer.onChange(false);
    }
}
