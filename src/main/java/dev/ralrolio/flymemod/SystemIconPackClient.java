/*
 * Looks up replacement icons for a package, component and user by calling the icon pack provider
 * on one background thread and caching the decoded bitmaps. Icons handed out by decorate are
 * LiveIcon wrappers kept in a weak set. When the cache reports a change, a debounced task on the
 * main thread refreshes every live icon and then runs the listeners. A change to the settings key
 * and the provider's content observer both invalidate the cache, which leads to that same refresh.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.LruCache;

import dev.ralrolio.flymemod.SystemIconPackCache.Result;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

// Looks up icon pack replacements from the shared provider and keeps the icons
// it hands out updated when the pack changes.
final class SystemIconPackClient {
    /**
     * Captured on the first lookup and used by read, which runs on the worker and gets no context
     * argument.
     */
    private static volatile Context application;
    private static volatile SharedPreferences settings;
    /**
     * Touched only by read on the single worker thread, so the observer is registered once.
     */
    private static boolean observing;

    // While a native scope is open on this thread, lookups return no
    // replacement; the depth count lets scopes nest.
    private static final ThreadLocal<int[]> nativeDepth = new ThreadLocal<>();
    /**
     * One stateless instance serves every scope because the depth lives in the thread-local.
     */
    private static final NativeScope SCOPE = new NativeScope();

    static boolean isNative() {
        int[] depth = nativeDepth.get();
        return depth != null && depth[0] > 0;
    }

    /**
     * Use with try-with-resources; each call needs one close on the same thread, and the array is
     * reused so nesting only bumps the count.
     */
    static NativeScope nativeScope() {
        int[] depth = nativeDepth.get();
        if (depth == null) nativeDepth.set(new int[] {1});
        else depth[0]++;
        return SCOPE;
    }

    static final class NativeScope implements AutoCloseable {
        @Override
        public void close() {
            int[] depth = nativeDepth.get();
            if (depth == null) return;
            // Dropping the thread-local at zero frees the slot; a close with no open scope is
            // ignored.
            if (--depth[0] <= 0) nativeDepth.remove();
        }
    }

    /**
     * Decoded bitmaps keyed by provider file name and sized by allocation bytes against 16 MiB, so
     * requests naming the same file share one bitmap and skip decoding.
     */
    private static final LruCache<String, Bitmap> images = new LruCache<>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * One daemon thread at background priority runs all loads in order, so read never runs
     * concurrently with itself.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            task.run();
        }, "FlymeIconPack");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Weak keys let handed-out icons be collected once callers drop them; access is synchronized
     * because the weak map is not thread-safe.
     */
    private static final Set<LiveIcon> live = Collections.newSetFromMap(new WeakHashMap<>());
    private static final SharedPreferences.OnSharedPreferenceChangeListener changes = (source, key) -> {
        if ("system_application_icon_pack".equals(key)) invalidate();
    };
    private static final Runnable dispatch = () -> {
        ArrayList<LiveIcon> icons;
        // Copies under the lock and refreshes outside it, so the lock is not held while icons swap
        // and redraw.
        synchronized (live) { icons = new ArrayList<>(live); }
        for (LiveIcon icon : icons) icon.refresh();
        for (Runnable listener : listeners) listener.run();
    };
    private static final ContentObserver observer = new ContentObserver(main) {
        @Override
        public void onChange(boolean selfChange) { invalidate(); }
    };
    /**
     * Cache key; density is not part of it, so one bitmap serves every density and each drawable
     * scales it.
     */
    private record Request(String pkg, String component, int user) {}
    private static final SystemIconPackCache<Request, Bitmap> cache =
            new SystemIconPackCache<>(worker, SystemClock::uptimeMillis,
                    SystemIconPackClient::read, SystemIconPackClient::changed,
                    16 * 1024 * 1024);

    static void addListener(Runnable listener) {
        listeners.addIfAbsent(listener);
    }

    /**
     * Compares by reference, so repeating the same preferences is cheap; switching moves the
     * listener to the new object.
     */
    static void configure(SharedPreferences preferences) {
        if (settings == preferences) return;
        if (settings != null) settings.unregisterOnSharedPreferenceChangeListener(changes);
        settings = preferences;
        settings.registerOnSharedPreferenceChangeListener(changes);
    }

    static void invalidate() {
        cache.invalidate();
    }

    private static void changed() {
        // Removing before posting coalesces a burst of cache changes into one dispatch 32 ms after
        // the last.
        main.removeCallbacks(dispatch);
        main.postDelayed(dispatch, 32);
    }

    static Drawable decorate(Context context, String packageName, String component, int user,
            int density, Drawable fallback) {
        return decorate(context, packageName, component, user, density,
                fallback, UnaryOperator.identity());
    }

    static Drawable decorateApi(Context context, String packageName, String component, int user,
            int density, Drawable fallback) {
        return decorateApi(context, packageName, component, user, density,
                fallback, UnaryOperator.identity());
    }

    static Drawable decorateApi(Context context, String packageName, String component, int user,
            int density, Drawable fallback, UnaryOperator<Drawable> badge) {
        // Only exact BitmapDrawable or AdaptiveIconDrawable fallbacks are wrapped; subclasses and
        // other types come back unchanged.
        if (fallback == null || (fallback.getClass() != BitmapDrawable.class
                && fallback.getClass() != AdaptiveIconDrawable.class)) return fallback;
        Drawable source = decorate(context, packageName, component, user, density,
                fallback, badge);
        return source == fallback ? fallback
                : SystemIconPackApiDrawable.wrap(context.getResources(), fallback, source);
    }

    static Drawable decorate(Context context, String packageName, String component, int user,
            int density, Drawable fallback, UnaryOperator<Drawable> badge) {
        if (fallback == null || context.getApplicationContext() == null) return fallback;
        Drawable.ConstantState state = fallback.getConstantState();
        // Without a constant state no private copy can be made, so this is a one-time lookup: if
        // the load is still pending the fallback is returned and never updated.
        if (state == null) {
            Drawable replacement = lookup(context, packageName, component, user, density);
            return replacement == null ? fallback : badge.apply(replacement);
        }
        // A mutated copy keeps alpha and tint set on the icon from reaching other drawables
        // sharing the original's state.
        LiveIcon icon = new LiveIcon(context.getApplicationContext(), packageName, component,
                user, density, state.newDrawable(context.getResources()).mutate(), badge);
        synchronized (live) { live.add(icon); }
        // Refreshing at once shows a cached replacement right away; on a miss the original shows
        // until the load completes and dispatch refreshes again.
        icon.refresh();
        return icon;
    }

    private static Bitmap lookupBitmap(Context context, String packageName,
            String component, int user) {
        // Inside a native scope nothing is looked up or loaded, so callers keep the original.
        if (context == null || packageName == null || isNative()) return null;
        if (application == null) {
            Context app = context.getApplicationContext();
            if (app == null) return null;
            application = app;
        }
        return cache.get(new Request(packageName, component, user));
    }

    static Drawable lookup(Context context, String packageName, String component,
            int user, int density) {
        Bitmap bitmap = lookupBitmap(context, packageName, component, user);
        if (bitmap == null) return null;
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // A positive density scales the bitmap for that screen; 0 skips setTargetDensity.
        if (density > 0) drawable.setTargetDensity(density);
        return drawable.mutate();
    }

    private static Result<Bitmap> read(Request request) {
        Context context = application;
        try {
            // Registering on the first load means any later provider change invalidates the whole
            // cache.
            if (!observing) {
                context.getContentResolver().registerContentObserver(
                        SystemIconPackStore.URI, false, observer);
                observing = true;
            }
            Bundle arguments = new Bundle();
            arguments.putString("component", request.component);
            arguments.putInt("user", request.user);
            Bundle reply = context.getContentResolver().call(SystemIconPackStore.URI,
                    "lookup", request.pkg, arguments);
            // Failed or empty replies are cached for 1000 ms; a reply with a generation but no
            // file is a definite miss kept for 600000 ms.
            if (reply == null) return new Result<>(null, 1, 1000);
            String file = reply.getString("file");
            if (file == null) return new Result<>(null, 1,
                    reply.containsKey("generation") ? 600000 : 1000);
            // Only a miss in the shared bitmap cache opens and decodes the file, appended as an
            // encoded path to the provider URI.
            Bitmap bitmap = images.get(file);
            if (bitmap == null) {
                try (InputStream input = context.getContentResolver().openInputStream(
                        SystemIconPackStore.URI.buildUpon().appendEncodedPath(file).build())) {
                    bitmap = BitmapFactory.decodeStream(input);
                }
                if (bitmap == null) return new Result<>(null, 1, 1000);
                // Stamp the bitmap with the density the provider reports for it.
                bitmap.setDensity(reply.getInt("density"));
                images.put(file, bitmap);
            }
            // Each request is charged the full allocation size, even when it shares a bitmap with
            // another request.
            return new Result<>(bitmap, bitmap.getAllocationByteCount(), 600000);
        } catch (Exception | LinkageError e) {
            return new Result<>(null, 1, 1000);
        }
    }

    static Drawable applicationIcon(Context context, ApplicationInfo info) {
        configure(ModuleSettings.preferences(context));
        Drawable fallback = context.getPackageManager().getApplicationIcon(info);
        // The original is returned unchanged when the setting is off, so no live wrapper is made.
        if (!settings.getBoolean("system_application_icon_pack", false)) return fallback;
        String packageName = info.packageName;
        // Each user owns a range of 100000 uids.
        int user = info.uid / 100000;
        // The badge goes on each replacement so profile icons keep it; for example uid 1010123
        // gives user 10.
        UnaryOperator<Drawable> badge = icon -> context.getPackageManager()
                .getUserBadgedIcon(icon, UserHandle.getUserHandleForUid(info.uid));
        return decorate(
                context, packageName, null, user, 0, fallback, badge);
    }

    // Wraps its own copy of the original icon and swaps in the pack's
    // replacement when it changes; alpha, tint and color filter set on it are
    // applied again after each swap.
    private static final class LiveIcon extends DrawableWrapper {
        private final Context context;
        private final String pkg;
        private final String component;
        private final int user;
        private final int density;
        private final Drawable original;
        private final UnaryOperator<Drawable> badge;
        /**
         * The bitmap currently applied, compared by reference so a refresh finding the same bitmap
         * does nothing.
         */
        private Bitmap shown;
        private int alpha = 0xFF;
        private ColorFilter filter;
        /**
         * Flags tell an explicit null filter or tint apart from one never set, so only values the
         * caller set are reapplied.
         */
        private boolean filterSet;
        private ColorStateList tint;
        private boolean tintSet;
        private PorterDuff.Mode mode;

        LiveIcon(Context context, String pkg, String component, int user, int density,
                Drawable original, UnaryOperator<Drawable> badge) {
            super(original);
            this.context = context;
            this.pkg = pkg;
            this.component = component;
            this.user = user;
            this.density = density;
            this.original = original;
            this.badge = badge;
        }

        void refresh() {
            // When preferences are not configured or the setting is off, the lookup is skipped and
            // the original comes back.
            boolean enabled = settings != null
                    && settings.getBoolean("system_application_icon_pack", false);
            Bitmap bitmap = enabled ? lookupBitmap(context, pkg, component, user) : null;
            if (bitmap == shown) return;
            shown = bitmap;
            Drawable image = null;
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                if (density > 0) drawable.setTargetDensity(density);
                image = drawable.mutate();
            }
            // The new inner drawable carries none of the state set on the old one, so alpha, tint,
            // tint mode and filter are reapplied through super to avoid recording them again.
            setDrawable(image == null ? original : badge.apply(image));
            super.setAlpha(alpha);
            if (tintSet) super.setTintList(tint);
            if (mode != null) super.setTintMode(mode);
            if (filterSet) super.setColorFilter(filter);
            // Invalidating also reaches a BitmapIcon wrapping this icon, which then retakes its
            // bitmap copy.
            invalidateSelf();
        }

        @Override
        public void setAlpha(int value) {
            alpha = value;
            super.setAlpha(value);
        }

        @Override
        public void setColorFilter(ColorFilter value) {
            filter = value;
            filterSet = true;
            super.setColorFilter(value);
        }

        @Override
        public void setTint(int color) {
            // Routed through setTintList so a plain color is recorded and reapplied like a list.
            setTintList(ColorStateList.valueOf(color));
        }

        @Override
        public void setTintList(ColorStateList value) {
            tint = value;
            tintSet = true;
            super.setTintList(value);
        }

        @Override
        public void setTintMode(PorterDuff.Mode value) {
            mode = value;
            super.setTintMode(value);
        }
    }
}
