/*
 * Caches region copies for FlymeEffectDrawable instances whose effect id is in the caller's owned
 * set, so repeated aggregator frames reuse them. The update hook evicts a drawable's copy when it
 * reports a change; the copy hook builds the frame array from cached copies for owned drawables
 * and fresh copies for the rest, stores it and clears the pending-update flag. The snapshots map
 * is weakly keyed by drawable and guarded by its own monitor. With an empty owned set both hooks
 * go straight to the original.
 */
package dev.ralrolio.flymemod;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class BackdropSnapshotCache {
    /**
     * Drawable to its region copy; every access locks the map itself.
     */
    private final Map<Object, Object> snapshots = new WeakHashMap<>();

    void install(ClassLoader loader, Set<Long> ownedIds,
            SignalHooks.Installer installer, Consumer<Method> deoptimize,
            BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        // Same as the full overload with no snapshot callback.
        install(loader, ownedIds, null, installer, deoptimize, log);
    }

    void install(ClassLoader loader, Set<Long> ownedIds,
            BiConsumer<Object, Object> onSnapshot,
            SignalHooks.Installer installer,
            Consumer<Method> deoptimize, BiConsumer<String, Throwable> log)
            throws ReflectiveOperationException {
        var drawable = loader.loadClass(
                "com.android.internal.graphics.drawable.FlymeEffectDrawable");
        var aggregator = loader.loadClass(drawable.getName() + "$Aggregator");
        var region = loader.loadClass(drawable.getName() + "$FlymeEffectRegion");
        // field() makes private members accessible; any missing class or member throws before a
        // hook is installed.
        var effectId = field(drawable, "mFlymeEffectId");
        var changed = field(aggregator, "mHasUiUpdates");
        var drawables = field(aggregator, "mDrawables");
        var frame = field(aggregator, "mTmpFlymeEffectRegionsForFrame");
        var copyConstructor = region.getDeclaredConstructor(drawable);
        copyConstructor.setAccessible(true);
        var onUpdated = aggregator.getDeclaredMethod(
                "onFlymeEffectDrawableUpdated", drawable);
        var copySource = aggregator.getDeclaredMethod("getFlymeEffectRegionsCopyForRT");

        // An updated owned drawable drops its cached snapshot.
        installer.hook(aggregator.getName(),
                onUpdated.getName(), chain -> {
                    // ownedIds is read on each call, so the caching turns on and off as the set
                    // changes.
                    if (ownedIds.isEmpty()) return chain.proceed();
                    var changedDrawable = chain.getArg(0);
                    if (ownedIds.contains(effectId.getLong(changedDrawable))) {
                        synchronized (snapshots) {
                            snapshots.remove(changedDrawable);
                        }
                    }
                    return chain.proceed();
                }, drawable);

        // Owned drawables reuse their cached region copy; all others get a fresh copy.
        installer.hook(aggregator.getName(),
                copySource.getName(), chain -> {
                    if (ownedIds.isEmpty()) return chain.proceed();
                    var aggregate = chain.getThisObject();
                    // Without pending UI updates the original method handles the call unchanged.
                    if (!changed.getBoolean(aggregate)) return chain.proceed();
                    try {
                        @SuppressWarnings("unchecked")
                        var active = (Collection<Object>) drawables.get(aggregate);
                        boolean owned = false;
                        for (var source : active) {
                            if (ownedIds.contains(effectId.getLong(source))) {
                                owned = true;
                                break;
                            }
                        }
                        // No owned drawable in this aggregator means there is nothing to reuse, so
                        // the original copy path runs.
                        if (!owned) return chain.proceed();
                        // Array length and order follow the active collection, with index
                        // advancing once per drawable.
                        var snapshot = Array.newInstance(region, active.size());
                        int index = 0;
                        for (var source : active) {
                            Object copy;
                            if (ownedIds.contains(effectId.getLong(source))) {
                                synchronized (snapshots) {
                                    copy = snapshots.get(source);
                                }
                                if (copy == null) {
                                    copy = copyConstructor.newInstance(source);
                                    synchronized (snapshots) {
                                        snapshots.put(source, copy);
                                    }
                                }
                                // The callback sees every owned drawable with the copy used this
                                // frame, whether cached or newly made.
                                if (onSnapshot != null) {
                                    onSnapshot.accept(source, copy);
                                }
                            } else {
                                copy = copyConstructor.newInstance(source);
                            }
                            Array.set(snapshot, index++, copy);
                        }
                        // The array is stored as the frame's regions and the flag cleared, so the
                        // next call with no pending updates falls through at the flag check.
                        frame.set(aggregate, snapshot);
                        changed.setBoolean(aggregate, false);
                        return snapshot;
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        // Any failure empties the whole cache so no partial copy survives, then
                        // the original runs.
                        synchronized (snapshots) {
                            snapshots.clear();
                        }
                        log.accept("Cannot reuse backdrop uniform snapshots", e);
                        return chain.proceed();
                    }
                });

        // Drawable methods whose names suggest mutation, both hooked aggregator methods and its
        // pre-draw listener lambdas go to the deoptimize callback.
        for (var method : drawable.getDeclaredMethods()) {
            var name = method.getName();
            if (name.startsWith("set") || name.startsWith("update")
                    || name.startsWith("notify") || name.startsWith("onBounds")) {
                deoptimize.accept(method);
            }
        }
        deoptimize.accept(onUpdated);
        deoptimize.accept(copySource);
        for (var method : aggregator.getDeclaredMethods()) {
            if (method.getName().startsWith("lambda$registerPreDrawListener$")) {
                deoptimize.accept(method);
            }
        }
    }

    private static Field field(Class<?> type, String name)
            throws NoSuchFieldException {
        var result = type.getDeclaredField(name);
        result.setAccessible(true);
        return result;
    }
}
