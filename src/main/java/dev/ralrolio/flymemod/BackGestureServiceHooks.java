/*
 * Hooks two system-side gesture listener methods to optionally widen the left edge zone of the
 * side back gesture and to let that gesture fire only when the first movement goes inward. install
 * copies three preferences into static fields and registers a listener that re-reads them and
 * installs the hooks the first time either feature turns on. Hooks are installed at most once and
 * never removed. Each hooked call reads the fields again, so turning a feature off makes the hooks
 * pass straight through. The motion hook records, per listener object, the axis of the first move
 * past slop, and the checkRecentsGesture hook reads that record to cancel or trigger the gesture.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class BackGestureServiceHooks {

    /**
     * Values stored in firstMoveAxes. A listener with no entry has not yet moved past slop in the
     * current gesture.
     */
    private static final int FIRST_MOVE_VERTICAL = 0;
    private static final int FIRST_MOVE_HORIZONTAL = 1;

    /**
     * Written by readPrefs and read inside hook callbacks without a lock, so volatile makes each
     * new setting visible to the next event.
     */
    private static volatile boolean widthEnabled;
    private static volatile int widthDp = 32;
    private static volatile boolean removeSmart;
    /**
     * Guarded by the synchronized installHooks. The preference listener's unsynchronized read is
     * only a shortcut, because installHooks checks it again.
     */
    private static boolean installed;
    /**
     * Kept in a static field because SharedPreferences does not hold a strong reference to its
     * listeners, so an unreferenced lambda could be collected.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener activeListener;

    /**
     * Registers the preference listener only on the first call. It installs hooks immediately only
     * if a feature is already enabled, and can throw if the reflective lookups fail then.
     */
    static void install(ClassLoader sysCl, SharedPreferences prefs, SignalHooks.Installer hook,
            Consumer<Method> deoptimize, BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        readPrefs(prefs);
        if (activeListener == null) {
            activeListener = (sharedPreferences, key) -> {
                // A null key, which Android sends when preferences are cleared, also causes a
                // re-read.
                if (key == null || "back_gesture_width_enabled".equals(key)
                        || "back_gesture_width_dp".equals(key)
                        || "back_gesture_remove_smart".equals(key)) {
                    readPrefs(sharedPreferences);
                    // Only enabling triggers installation. Disabling leaves the hooks in place,
                    // and they then defer to the original code.
                    if ((widthEnabled || removeSmart) && !installed) {
                        try {
                            installHooks(sysCl, hook, deoptimize, log);
                        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                            // The listener callback cannot throw checked exceptions, so failures
                            // here are only logged.
                            log.accept("Cannot lazily install system side gesture hooks", exception);
                        }
                    }
                }
            };
            prefs.registerOnSharedPreferenceChangeListener(activeListener);
        }
        if (widthEnabled || removeSmart) {
            installHooks(sysCl, hook, deoptimize, log);
        }
    }

    private static void readPrefs(SharedPreferences prefs) {
        widthEnabled = prefs.getBoolean("back_gesture_width_enabled", false);
        // Clamped to 0..64 dp, so a stored 100 becomes 64 and -5 becomes 0.
        widthDp = Math.max(0, Math.min(64, prefs.getInt("back_gesture_width_dp", 32)));
        removeSmart = prefs.getBoolean("back_gesture_remove_smart", false);
    }

    private static synchronized void installHooks(ClassLoader sysCl, SignalHooks.Installer hook,
            Consumer<Method> deoptimize, BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        if (installed) return;
        // Set before any lookup, so later calls return immediately even if a lookup below throws.
        installed = true;
        Class<?> recentListener = sysCl.loadClass("com.android.server.policy.gesture.RecentGestureListener");
        Class<?> leftRightListener = sysCl.loadClass("com.android.server.policy.gesture.LeftRightGestureListener");
        deoptimize.accept(recentListener.getDeclaredMethod("interceptMotionBeforeQueueing", MotionEvent.class, int.class));
        deoptimize.accept(sysCl.loadClass("com.android.server.policy.gesture.SystemGesture")
                .getDeclaredMethod("interceptMotionBeforeQueueing", MotionEvent.class, int.class));
        Field leftOffset = recentListener.getDeclaredField("GESTURE_VALID_LEFT_OFFSET");
        leftOffset.setAccessible(true);
        Field context = recentListener.getSuperclass().getDeclaredField("mContext");
        context.setAccessible(true);
        Field direction = recentListener.getDeclaredField("mDir");
        direction.setAccessible(true);
        Field downX = recentListener.getDeclaredField("mRecentPanelDownPosX");
        downX.setAccessible(true);
        Field downY = recentListener.getDeclaredField("mRecentPanelDownPosY");
        downY.setAccessible(true);
        Field touchSlop = recentListener.getDeclaredField("RECENT_GESTURE_TOUCH_SLOP");
        touchSlop.setAccessible(true);
        Field landscapeSlop = recentListener.getDeclaredField("mDeviceBottomTouchSlop");
        landscapeSlop.setAccessible(true);
        Field state = recentListener.getSuperclass().getDeclaredField("mGestureState");
        state.setAccessible(true);
        Field downTime = recentListener.getSuperclass().getDeclaredField("mMotionDownTime");
        downTime.setAccessible(true);
        // Weak keys mean a dropped listener instance is not kept alive by its entry. The
        // synchronized wrapper covers access from both hooks.
        Map<Object, Integer> firstMoveAxes = Collections.synchronizedMap(new WeakHashMap<>());
        // Per-thread two-float buffer that firstDisplacement fills, so no array is allocated per
        // event.
        ThreadLocal<float[]> scratch = ThreadLocal.withInitial(() -> new float[2]);
        Object pending = null;
        Object triggered = null;
        Object canceled = null;
        // The state enum type is only reachable by reflection, so its constants are matched by
        // name, and a missing one aborts installation.
        for (Object value : state.getType().getEnumConstants()) {
            if (((Enum<?>) value).name().equals("PENDING_CHECK")) pending = value;
            if (((Enum<?>) value).name().equals("TRIGGERED")) triggered = value;
            if (((Enum<?>) value).name().equals("CANCELED")) canceled = value;
        }
        if (pending == null || triggered == null || canceled == null) {
            throw new NoSuchFieldException("GestureState");
        }
        // Copies for capture in the lambdas, since the loop variables above are not effectively
        // final.
        Object pendingState = pending;
        Object triggeredState = triggered;
        Object canceledState = canceled;
        hook.hook(recentListener.getName(), "interceptMotionBeforeQueueing", chain -> {
            // Flags are read once so the setup and the restore in finally use the same values even
            // if a preference changes mid-event.
            boolean width = widthEnabled;
            boolean manualOnly = removeSmart;
            if (!width && !manualOnly) {
                return chain.proceed();
            }
            Object listener = chain.getThisObject();
            if (!leftRightListener.isInstance(listener)) {
                return chain.proceed();
            }
            MotionEvent motionEvent = (MotionEvent) chain.getArg(0);
            int motionAction = motionEvent.getActionMasked();
            // Locking the listener keeps the temporary offset write and its restore from
            // interleaving with another event on the same object.
            synchronized (listener) {
                int savedOffset = 0;
                if (width) {
                    // Temporarily widen the edge area for this event only.
                    savedOffset = leftOffset.getInt(listener);
                    // Converts dp to pixels. For example, 32 dp at density 2.75 gives
                    // Math.round(88.0) = 88 px.
                    leftOffset.setInt(listener,
                            Math.round(widthDp * ((Context) context.get(listener)).getResources().getDisplayMetrics().density));
                }
                if (manualOnly) {
                    if (motionAction == MotionEvent.ACTION_DOWN) {
                        // A new touch discards the axis recorded for the previous gesture.
                        firstMoveAxes.remove(listener);
                    } else if (motionAction == MotionEvent.ACTION_MOVE
                            && state.get(listener) == pendingState && !firstMoveAxes.containsKey(listener)) {
                        // Only the first qualifying move while the state is pending is classified.
                        // Later moves never change the recorded axis.
                        String currentDirection = ((Enum<?>) direction.get(listener)).name();
                        // Directions starting with HORIZONTAL use the recent-gesture slop, and all
                        // others use the bottom-edge slop.
                        int slop = currentDirection.startsWith("HORIZONTAL")
                                ? touchSlop.getInt(listener) : landscapeSlop.getInt(listener);
                        float[] points = scratch.get();
                        float downPositionX = downX.getFloat(listener);
                        float downPositionY = downY.getFloat(listener);
                        // When this returns true, points holds the two values passed to
                        // isInwardFirstMove. A true result is recorded as horizontal and anything
                        // else as vertical.
                        if (BackGestureMotion.firstDisplacement(motionEvent, downPositionX, downPositionY, true, slop, points)) {
                            boolean horizontal = BackGestureDirectionPolicy.isInwardFirstMove(
                                    points[0], points[1], currentDirection.endsWith("LEFT"));
                            firstMoveAxes.put(listener, horizontal ? FIRST_MOVE_HORIZONTAL : FIRST_MOVE_VERTICAL);
                        }
                    }
                }
                // The original runs inside try, so the offset restore and the axis cleanup happen
                // even if it throws.
                try {
                    return chain.proceed();
                } finally {
                    if (width) {
                        leftOffset.setInt(listener, savedOffset);
                    }
                    if (manualOnly) {
                        // The axis is removed only after the original has handled this up or
                        // cancel event.
                        clearFirstMoveAxis(motionAction, listener, firstMoveAxes);
                    }
                }
            }
        }, MotionEvent.class, int.class);
        hook.hook(recentListener.getName(), "checkRecentsGesture", chain -> {
            if (!removeSmart) return chain.proceed();
            Object listener = chain.getThisObject();
            if (!leftRightListener.isInstance(listener)) return chain.proceed();
            Integer firstAxis = firstMoveAxes.get(listener);
            // Any gesture older than 300 ms since its down time is cancelled whatever its axis.
            // For example, a down at 1000 checked at 1350 is cancelled.
            if (System.currentTimeMillis() - downTime.getLong(listener) > 300L) {
                state.set(listener, canceledState);
                return null;
            }
            // No axis yet: the original is skipped and the state stays pending, so the next move
            // is checked again.
            if (firstAxis == null) return null;
            // A first move classified as vertical cancels the side gesture outright.
            if (firstAxis == FIRST_MOVE_VERTICAL) {
                state.set(listener, canceledState);
                return null;
            }
            String currentDirection = ((Enum<?>) direction.get(listener)).name();
            // Directions not ending in LEFT or RIGHT keep the original check.
            if (!currentDirection.endsWith("LEFT") && !currentDirection.endsWith("RIGHT")) return chain.proceed();
            MotionEvent motionEvent = (MotionEvent) chain.getArg(0);
            int slop = currentDirection.startsWith("HORIZONTAL") ? touchSlop.getInt(listener) : landscapeSlop.getInt(listener);
            float dx = motionEvent.getRawX() - downX.getFloat(listener);
            float dy = motionEvent.getRawY() - downY.getFloat(listener);
            // Squared comparison avoids a square root. With slop 20, dx 15 and dy 15 give 450 >
            // 400, so the gesture triggers.
            if (dx * dx + dy * dy > (float) slop * slop) state.set(listener, triggeredState);
            return null;
        }, MotionEvent.class);
        log.accept("System side gesture direction hooks registered: relaxed=" + removeSmart, null);
    }

    /**
     * Clears the per-listener axis only when the gesture ends with up or cancel, and leaves it in
     * place for all other actions.
     */
    private static void clearFirstMoveAxis(int motionAction, Object listener, Map<Object, Integer> firstMoveAxes) {
        if (motionAction == MotionEvent.ACTION_UP || motionAction == MotionEvent.ACTION_CANCEL) {
            firstMoveAxes.remove(listener);
        }
    }

}
