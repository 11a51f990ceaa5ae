/*
 * Corrects the starting Y of a status-bar pull-down that begins in the launcher and is handed over
 * to the system UI shade panel or control center. On the launcher side, a hook on the touch
 * controller's dispatchTouchEvent moves an ACTION_DOWN that lies below the recorded down point up
 * to that point, and tags it with an edge flag. On the system UI side, the forwarded down event's
 * Y, time and flag are recorded. startInputFocusTransfer turns them into a PendingTransfer for
 * that panel or center controller, and the next ACTION_DOWN in that controller's touch handler
 * consumes it to reset the initial touch Y and the expanded height after the original handler
 * runs. Cancelling or finishing the transfer drops the pending entry, and entries older than
 * TRANSFER_TIMEOUT_MS are ignored.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class LauncherPullDownOffsetHooks {
    private static final String LAUNCHER_CTRL =
            "com.android.launcher3.uioverrides.touchcontrollers.StatusBarTouchController";
    private static final String PROXY_BINDER =
            "com.android.systemui.recents.LauncherProxyService$1";
    private static final String PANEL =
            "com.android.systemui.shade.NotificationPanelViewController";
    private static final String CENTER =
            "com.flyme.systemui.controlcenter.phone.CenterController";

    /** Edge flag marking a down event whose Y was already corrected in Launcher. */
    private static final int LAUNCHER_DOWN_Y_FLAG = 0x40000000;
    /**
     * Maximum age in uptime milliseconds, checked both for the recorded proxy down event at
     * capture time and for a pending transfer when it is consumed; an entry exactly 800 ms old
     * still counts as fresh.
     */
    private static final long TRANSFER_TIMEOUT_MS = 800;

    private LauncherPullDownOffsetHooks() {}

    /**
     * Resolves the controller class and its mDownEvents field first, so a missing class or field
     * throws to the caller before any hook exists. Every declared onControllerInterceptTouchEvent
     * and dispatchTouchEvent overload is then passed to deoptimize before
     * dispatchTouchEvent(MotionEvent) is hooked; log is not used here.
     */
    static void installLauncher(ClassLoader loader,
            SignalHooks.Installer installer, Consumer<Method> deoptimize,
            BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        Class<?> controller = loader.loadClass(LAUNCHER_CTRL);
        Field downEvents = field(controller, "mDownEvents");
        for (Method method : controller.getDeclaredMethods()) {
            if (method.getName().equals("onControllerInterceptTouchEvent")
                    || method.getName().equals("dispatchTouchEvent")) {
                deoptimize.accept(method);
            }
        }
        installer.hook(LAUNCHER_CTRL, "dispatchTouchEvent", chain -> {
            MotionEvent event = (MotionEvent) chain.getArg(0);
            // Only down events are adjusted; a null event and every other action pass through
            // unchanged.
            if (event == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return chain.proceed();
            }
            // mDownEvents is read on every call and is expected to be a SparseArray of PointF
            // keyed by pointer ID; any other value, or an empty array, leaves the event untouched.
            Object raw = downEvents.get(chain.getThisObject());
            if (!(raw instanceof SparseArray)) return chain.proceed();
            SparseArray<?> values = (SparseArray<?>) raw;
            if (values.size() == 0) return chain.proceed();
            // The action index is clamped at 0 before the pointer ID is read, so getPointerId
            // never receives a negative index.
            int pointerId = event.getPointerId(Math.max(0, event.getActionIndex()));
            Object down = values.get(pointerId);
            // Fall back to the only recorded down event when the pointer ID doesn't match.
            if (!(down instanceof PointF) && values.size() == 1) down = values.valueAt(0);
            if (!(down instanceof PointF)) return chain.proceed();
            float downY = ((PointF) down).y;
            // The correction applies only when the event lies below the recorded point. For
            // example, a recorded downY of 40 and an event Y of 95 give a new down at Y 40. An
            // event Y of 30, or a NaN or infinite recorded Y, leaves the event as is.
            if (!Float.isFinite(downY) || event.getY() <= downY) return chain.proceed();

            // Builds a single-pointer copy that keeps time, X, pressure, size, meta state,
            // precision and device, but replaces Y. LAUNCHER_DOWN_Y_FLAG is ORed into the edge
            // flags so the system UI side can tell that the Y is already exact.
            MotionEvent corrected = MotionEvent.obtain(event.getDownTime(),
                    event.getEventTime(), MotionEvent.ACTION_DOWN,
                    event.getX(), downY, event.getPressure(), event.getSize(),
                    event.getMetaState(), event.getXPrecision(),
                    event.getYPrecision(), event.getDeviceId(),
                    event.getEdgeFlags() | LAUNCHER_DOWN_Y_FLAG);
            // The copy is recycled as soon as the original method returns or throws, so nothing
            // downstream of proceed may hold on to it.
            try {
                return chain.proceed(new Object[]{corrected});
            } finally {
                corrected.recycle();
            }
        }, MotionEvent.class);
    }

    /**
     * Constructing SystemUiSide resolves every reflective member up front, so a missing required
     * member throws here before any hook is installed.
     */
    static void installSystemUi(ClassLoader loader,
            SignalHooks.Installer installer, Consumer<Method> deoptimize,
            BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        new SystemUiSide(loader, log).install(loader, installer, deoptimize);
    }

    /**
     * State for the system UI process: the last forwarded down event, and pending transfers keyed
     * weakly by the panel or center controller instance so that a discarded controller drops its
     * entry.
     */
    private static final class SystemUiSide {
        private final BiConsumer<String, Throwable> log;
        private final Map<Object, PendingTransfer> pendingTransfers =
                new WeakHashMap<>();
        /**
         * These fields are written by the proxy binder hook and read by capturePendingTransfer.
         * They are volatile so writes are visible to readers on other threads. NaN means no down
         * event has been seen yet.
         */
        private volatile float lastProxyY = Float.NaN;
        private volatile long lastProxyTimeMs;
        private volatile boolean lastProxyExact;

        private final Field panelView;
        private final Field panelInitialY;
        private final Field panelDownY;
        private final Field panelPointer;
        private final Field panelInitialOffset;
        private final Field panelHeadsUpSwipingUp;
        private final Field panelTouchOwner;
        private final Method panelTracking;
        private final Method panelSetHeight;

        private final Field centerContext;
        private final Field centerInitialY;
        private final Field centerPointer;
        private final Field centerInitialOffset;
        private final Field centerTracking;
        private final Field centerTouchOwner;
        private final Method centerSetHeight;

        /**
         * Required members throw if they are absent. mDownY, mInitialOffsetOnTouch and
         * mHeadsUpSwipingUp are optional and stay null, and the compensation methods then skip the
         * write or check each one guards.
         */
        SystemUiSide(ClassLoader loader,
                BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
            this.log = log;
            Class<?> panel = loader.loadClass(PANEL);
            panelView = field(panel, "mView");
            panelInitialY = field(panel, "mInitialExpandY");
            panelDownY = optionalField(panel, "mDownY");
            panelPointer = field(panel, "mTrackingPointer");
            panelInitialOffset = optionalField(panel, "mInitialOffsetOnTouch");
            panelHeadsUpSwipingUp = optionalField(panel,
                    "mHeadsUpSwipingUp");
            // The inner TouchHandler's this$0 yields the enclosing controller, which is the key
            // used in pendingTransfers.
            panelTouchOwner = field(loader.loadClass(
                    PANEL + "$TouchHandler"), "this$0");
            panelTracking = method(panel, "isTracking");
            panelSetHeight = method(panel,
                    "setExpandedHeightInternal", float.class);

            Class<?> center = loader.loadClass(CENTER);
            centerContext = field(center, "mContext");
            centerInitialY = field(center, "mInitialTouchY");
            centerPointer = field(center, "mTrackingPointer");
            centerInitialOffset = optionalField(center, "mInitialOffsetOnTouch");
            centerTracking = field(center, "mTracking");
            centerTouchOwner = field(loader.loadClass(
                    CENTER + "$TouchHandler"), "this$0");
            centerSetHeight = method(center,
                    "setExpandedHeightInternal", float.class);
        }

        void install(ClassLoader loader, SignalHooks.Installer installer,
                Consumer<Method> deoptimize) throws ReflectiveOperationException {
            // Remember where and when Launcher forwarded its down event.
            try {
                // The proxy binder class is optional. When it cannot be loaded, the recording hook
                // is skipped, lastProxyY stays NaN and no transfer is ever captured.
                loader.loadClass(PROXY_BINDER);
                installer.hook(PROXY_BINDER, "onStatusBarTouchEvent", chain -> {
                    MotionEvent event = (MotionEvent) chain.getArg(0);
                    if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        lastProxyY = event.getY();
                        // The flag set by the launcher hook marks the Y as already moved to the
                        // recorded down point, so no touch-slop allowance is subtracted later.
                        lastProxyExact = (event.getEdgeFlags() & LAUNCHER_DOWN_Y_FLAG) != 0;
                        lastProxyTimeMs = SystemClock.uptimeMillis();
                    }
                    return chain.proceed();
                }, MotionEvent.class);
            } catch (ClassNotFoundException ignored) {
            }

            installer.hook(PANEL, "startInputFocusTransfer", chain -> {
                Object panel = chain.getThisObject();
                // The transfer is captured after the original start runs, using the host view's
                // context for touch slop. A null view passes a null context, which skips the slop
                // adjustment.
                Object result = chain.proceed();
                View host = (View) panelView.get(panel);
                capturePendingTransfer(panel,
                        host != null ? host.getContext() : null);
                return result;
            });
            installer.hook(PANEL, "cancelInputFocusTransfer",
                    chain -> {
                        // A cancelled or finished transfer drops any pending entry, so a later,
                        // unrelated down in the same controller is not offset.
                        pendingTransfers.remove(chain.getThisObject());
                        return chain.proceed();
                    });
            installer.hook(PANEL, "finishInputFocusTransfer",
                    chain -> {
                        pendingTransfers.remove(chain.getThisObject());
                        return chain.proceed();
                    }, float.class);

            installer.hook(CENTER, "startInputFocusTransfer", chain -> {
                Object center = chain.getThisObject();
                Object result = chain.proceed();
                // The control center takes its context from its mContext field rather than from a
                // view.
                capturePendingTransfer(center,
                        (Context) centerContext.get(center));
                return result;
            });
            installer.hook(CENTER, "cancelInputFocusTransfer",
                    chain -> {
                        pendingTransfers.remove(chain.getThisObject());
                        return chain.proceed();
                    });
            installer.hook(CENTER, "finishInputFocusTransfer",
                    chain -> {
                        pendingTransfers.remove(chain.getThisObject());
                        return chain.proceed();
                    }, float.class);

            installer.hook(PANEL + "$TouchHandler", "handleTouch", chain -> {
                MotionEvent event = (MotionEvent) chain.getArg(0);
                Object panel = panelTouchOwner.get(chain.getThisObject());
                // Only a down event consumes the pending entry. It is removed before the original
                // handler runs, so it is applied at most once.
                PendingTransfer transfer = event != null
                        && event.getActionMasked() == MotionEvent.ACTION_DOWN
                        ? consumeTransfer(panel) : null;
                Object result = chain.proceed();
                if (transfer != null) {
                    // Compensation runs after proceed, so the fields it writes are the last ones
                    // written for this down event.
                    applyPanelCompensation(panel, event, transfer.downY);
                }
                return result;
            }, MotionEvent.class);
            installer.hook(CENTER + "$TouchHandler", "onTouch", chain -> {
                // onTouch takes (View, MotionEvent), so the event is argument 1.
                MotionEvent event = (MotionEvent) chain.getArg(1);
                Object center = centerTouchOwner.get(chain.getThisObject());
                PendingTransfer transfer = event != null
                        && event.getActionMasked() == MotionEvent.ACTION_DOWN
                        ? consumeTransfer(center) : null;
                Object result = chain.proceed();
                if (transfer != null) {
                    applyCenterCompensation(center, event, transfer.downY);
                }
                return result;
            }, View.class, MotionEvent.class);

            // Deoptimize the touch paths so compiled callers reach the hooks.
            for (String className : new String[]{PANEL, PANEL + "$TouchHandler",
                    CENTER, CENTER + "$TouchHandler"}) {
                // A class that fails to load is skipped silently, and the remaining classes are
                // still processed.
                try {
                    for (Method method : loader.loadClass(className).getDeclaredMethods()) {
                        String name = method.getName();
                        if (name.equals("startInputFocusTransfer")
                                || name.equals("handleTouch")
                                || name.equals("onTouchEvent")
                                || name.equals("onTouch")) {
                            deoptimize.accept(method);
                        }
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
        }

        /**
         * Turns the last forwarded down into a pending transfer for owner. Nothing is stored when
         * no finite Y was recorded or the record is older than TRANSFER_TIMEOUT_MS. When the
         * launcher did not mark the Y as exact, twice the scaled touch slop is subtracted and the
         * result is clamped at 0: with Y 30 and slop 24, downY becomes max(0, 30 - 48) = 0. A
         * later capture for the same owner replaces the earlier entry.
         */
        private void capturePendingTransfer(Object owner, Context context) {
            long now = SystemClock.uptimeMillis();
            float downY = lastProxyY;
            if (!Float.isFinite(downY)
                    || now - lastProxyTimeMs > TRANSFER_TIMEOUT_MS) {
                return;
            }
            if (!lastProxyExact && context != null) {
                float slop = ViewConfiguration.get(context).getScaledTouchSlop();
                downY = Math.max(0f, downY - slop * 2f);
            }
            pendingTransfers.put(owner, new PendingTransfer(downY, now));
        }

        /**
         * The entry is removed whether or not it is still fresh, so a stale entry is discarded
         * rather than kept. Returns null when no entry exists or it is older than
         * TRANSFER_TIMEOUT_MS.
         */
        private PendingTransfer consumeTransfer(Object owner) {
            PendingTransfer transfer = pendingTransfers.remove(owner);
            return transfer != null && transfer.isFresh(SystemClock.uptimeMillis())
                    ? transfer : null;
        }

        /**
         * Moves the panel's initial expand Y, and mDownY when present, to downY. When the panel is
         * tracking with no initial offset and no heads-up swipe up, it also sets the expanded
         * height to the distance already travelled: downY 20 with the tracking pointer at Y 180
         * sets the height to 160. A reflection or runtime failure is logged and leaves the
         * remaining steps undone.
         */
        private void applyPanelCompensation(Object panel, MotionEvent event,
                float downY) {
            try {
                // findPointerIndex returns -1 for an unknown tracking pointer ID, and the clamp
                // then falls back to pointer index 0.
                int pointerIndex = event.findPointerIndex(
                        panelPointer.getInt(panel));
                float y = event.getY(Math.max(0, pointerIndex));
                // A pointer at or above downY would give a zero or negative height, so nothing is
                // changed.
                if (y <= downY) return;

                panelInitialY.setFloat(panel, downY);
                if (panelDownY != null) panelDownY.setFloat(panel, downY);
                if (Boolean.TRUE.equals(panelTracking.invoke(panel))
                        && (panelInitialOffset == null
                        || panelInitialOffset.getFloat(panel) == 0f)
                        && (panelHeadsUpSwipingUp == null
                        || !panelHeadsUpSwipingUp.getBoolean(panel))) {
                    panelSetHeight.invoke(panel, y - downY);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                log.accept("Cannot compensate launcher pull-down offset on panel", e);
            }
        }

        /**
         * Same steps as the panel version for the control center, but without mDownY or the
         * heads-up check, and with tracking read from the mTracking field instead of a method.
         */
        private void applyCenterCompensation(Object center, MotionEvent event,
                float downY) {
            try {
                int pointerIndex = event.findPointerIndex(
                        centerPointer.getInt(center));
                float y = event.getY(Math.max(0, pointerIndex));
                if (y <= downY) return;

                centerInitialY.setFloat(center, downY);
                if (centerTracking.getBoolean(center)
                        && (centerInitialOffset == null
                        || centerInitialOffset.getFloat(center) == 0f)) {
                    centerSetHeight.invoke(center, y - downY);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                log.accept("Cannot compensate launcher pull-down offset on center", e);
            }
        }
    }

    /**
     * Returns an accessible field declared on owner itself; superclasses are not searched.
     */
    private static Field field(Class<?> owner, String name)
            throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Returns null instead of throwing when the field is absent, so callers must null-check the
     * result.
     */
    private static Field optionalField(Class<?> owner, String name) {
        try {
            return field(owner, name);
        } catch (NoSuchFieldException ignored) {
            return null;
        }
    }

    private static Method method(Class<?> owner, String name,
            Class<?>... parameters) throws NoSuchMethodException {
        Method method = owner.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    /**
     * Immutable record of the corrected down Y for one controller and the uptime at capture, used
     * to judge freshness.
     */
    private static final class PendingTransfer {
        final float downY;
        final long timestampMs;

        PendingTransfer(float downY, long timestampMs) {
            this.downY = downY;
            this.timestampMs = timestampMs;
        }

        boolean isFresh(long nowMs) {
            return nowMs - timestampMs <= TRANSFER_TIMEOUT_MS;
        }
    }
}
