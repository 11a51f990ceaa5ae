/*
 * Hides the status bar clock while any overlay frame stored in a global setting overlaps the
 * status bar root view, and otherwise gives the clock the visibility the system last asked for. A
 * hook on the controller's onViewAttached binds each clock to its enclosing PhoneStatusBarView and
 * a State. A hook on View.setVisibility records each requested value in that State and swaps
 * VISIBLE for GONE while the clock is covered. refresh runs on the main thread. It observes the
 * setting and the root layouts only while the feature is enabled and some bound clock is attached,
 * then re-applies every State.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class StatusBarLyricHooks {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    /**
     * Weak keys let a discarded clock and its State be collected, which works because State holds
     * the views only through weak references.
     */
    private final Map<View, State> clocks = new WeakHashMap<>();
    // Set while this class changes a clock's visibility itself, so the hook lets the call through.
    private final ThreadLocal<Boolean> applying = new ThreadLocal<>();
    /**
     * Context whose resolver holds the observer registration; null means not registered, and
     * refresh uses that as its on/off switch.
     */
    private Context observedContext;
    /**
     * Last parsed frames; reset to empty when watching stops, so covered() then finds nothing to
     * overlap.
     */
    private List<StatusBarOverlayFrames.Frame> overlays = Collections.emptyList();

    /**
     * Runs on the main handler, so the new frames are read and every clock re-evaluated on the UI
     * thread.
     */
    private final ContentObserver observer = new ContentObserver(handler) {
        @Override public void onChange(boolean selfChange) {
            readFrames();
            applyAll();
        }
    };

    StatusBarLyricHooks(Consumer<Context> settings, BooleanSupplier enabled) {
        this.settings = settings; this.enabled = enabled;
    }

    void install(ClassLoader classLoader, SignalHooks.Installer installer, Consumer<Method> deoptimizer)
            throws ReflectiveOperationException {
        Class<?> controller = classLoader.loadClass("com.android.systemui.statusbar.phone.PhoneStatusBarViewController");
        Field clockField = controller.getDeclaredField("clock");
        clockField.setAccessible(true);
        installer.hook(controller.getName(), "onViewAttached", chain -> {
            // The field is read only after the original method returns, once the controller has
            // attached its view.
            Object result = chain.proceed(); View clock = (View) clockField.get(chain.getThisObject());
            if (clock != null) bind(clock); return result;
        });
        installer.hook("android.view.View", "setVisibility", chain -> {
            // This hook sees every View in the process, so it returns at once while no clock is
            // bound.
            if (clocks.isEmpty()) return chain.proceed();
            View view = (View) chain.getThisObject(); State state = clocks.get(view);
            // Calls made by State.apply pass through untouched, so the module's own changes are
            // never recorded as the system's request.
            if (state == null || Boolean.TRUE.equals(applying.get())) return chain.proceed();
            // The request is stored even when it is overridden: if the system asks for VISIBLE
            // while covered, the view gets GONE, and apply restores VISIBLE once the frame goes
            // away.
            int requested = (Integer) chain.getArg(0); state.nativeVisibility = requested;
            if (requested != View.VISIBLE || !state.covered()) return chain.proceed();
            return chain.proceed(new Object[]{View.GONE});
        }, int.class);
        Class<?> clock = classLoader.loadClass("com.android.systemui.statusbar.policy.Clock");
        deoptimizer.accept(clock.getDeclaredMethod("setVisibility", int.class));
        deoptimizer.accept(clock.getDeclaredMethod("updateClockVisibility"));
    }

    private void bind(View clock) {
        // Called on every bind, including repeated attaches of an already tracked clock.
        settings.accept(clock.getContext());
        if (!clocks.containsKey(clock)) {
            View root = clock;
            // Walks up to the nearest PhoneStatusBarView; the loop ends when a parent is not a
            // View, such as the view hierarchy's top.
            for (ViewParent parent = clock.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
                View view = (View) parent;
                if (view.getClass().getName().equals("com.android.systemui.statusbar.phone.PhoneStatusBarView")) {
                    root = view; break;
                }
            }
            // Clocks outside such a root are not tracked, so the visibility hook leaves them
            // alone; a later attach tries again.
            if (!root.getClass().getName().equals("com.android.systemui.statusbar.phone.PhoneStatusBarView")) return;
            // The State also listens for attach and detach so that either one re-runs refresh.
            State state = new State(clock, root); clocks.put(clock, state); clock.addOnAttachStateChangeListener(state);
        }
        refresh();
    }

    void refresh() {
        // Re-posts itself so that the observer, the listeners and all view changes happen on the
        // main thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(this::refresh); return; }
        boolean watching = enabled.getAsBoolean() && clocks.keySet().stream().anyMatch(View::isAttachedToWindow);
        // Unregisters and clears the frames, so the apply calls below give every clock back its
        // recorded visibility.
        if (!watching && observedContext != null) {
            observedContext.getContentResolver().unregisterContentObserver(observer);
            observedContext = null; overlays = Collections.emptyList();
        } else if (watching && observedContext == null) {
            // Registers once, using the first attached clock's application context, or its own
            // context as a fallback. It then reads the current value at once, because the observer
            // only reports later changes.
            for (View clock : new ArrayList<>(clocks.keySet())) if (clock.isAttachedToWindow()) {
                observedContext = clock.getContext().getApplicationContext();
                if (observedContext == null) observedContext = clock.getContext();
                observedContext.getContentResolver().registerContentObserver(
                        Settings.Global.getUriFor(StatusBarOverlayFrames.KEY), false, observer);
                readFrames(); break;
            }
        }
        // Root layout listeners follow the same switch, so a moved or resized status bar is
        // re-checked against the frames.
        for (State state : new ArrayList<>(clocks.values())) state.observeLayout(watching);
        applyAll();
    }

    private void readFrames() {
        overlays = observedContext == null ? Collections.emptyList() : StatusBarOverlayFrames.parse(
                Settings.Global.getString(observedContext.getContentResolver(), StatusBarOverlayFrames.KEY));
    }

    private void applyAll() { for (State state : new ArrayList<>(clocks.values())) state.apply(); }

    private final class State implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener {
        private final WeakReference<View> clock;
        private final WeakReference<View> root;
        /**
         * Last visibility requested by anyone other than this class.
         */
        private int nativeVisibility;
        private boolean layoutObserved;

        State(View clock, View root) {
            this.clock = new WeakReference<>(clock); this.root = new WeakReference<>(root);
            nativeVisibility = clock.getVisibility();
        }

        boolean covered() {
            View c = clock.get(), r = root.get();
            // Counts as uncovered when the feature is disabled, either view is collected, the
            // clock is detached, or the root is hidden or has no display.
            if (!enabled.getAsBoolean() || c == null || r == null || !c.isAttachedToWindow()
                    || !r.isShown() || r.getDisplay() == null) return false;
            int[] xy = new int[2]; r.getLocationOnScreen(xy);
            StatusBarOverlayFrames.Frame rootBounds = new StatusBarOverlayFrames.Frame(
                    r.getDisplay().getDisplayId(), xy[0], xy[1], xy[0] + r.getWidth(), xy[1] + r.getHeight());
            // Example: a root at 0,0 to 1080,80 on display 0 is covered by the frame
            // 0,0,60,500,400 because the two ranges overlap on both axes.
            for (StatusBarOverlayFrames.Frame frame : overlays) if (frame.covers(rootBounds)) return true;
            return false;
        }

        void observeLayout(boolean want) {
            // Observing is forced off once the clock is collected or detached.
            View r = root.get(), c = clock.get(); want &= c != null && c.isAttachedToWindow();
            // Acts only on a change of state, so a listener is never added twice or removed when
            // absent.
            if (r == null || want == layoutObserved) return; layoutObserved = want;
            if (want) r.addOnLayoutChangeListener(this); else r.removeOnLayoutChangeListener(this);
        }

        void apply() {
            View c = clock.get(); if (c == null) return;
            // Only VISIBLE is ever overridden: a requested INVISIBLE stays INVISIBLE even while
            // covered.
            int target = nativeVisibility == View.VISIBLE && covered() ? View.GONE : nativeVisibility;
            if (c.getVisibility() == target) return;
            applying.set(Boolean.TRUE);
            // The flag is cleared in finally so a throwing setVisibility cannot leave the hook
            // bypassed on this thread.
            try { c.setVisibility(target); } finally { applying.remove(); }
        }

        @Override public void onViewAttachedToWindow(View view) { refresh(); }
        @Override public void onViewDetachedFromWindow(View view) { observeLayout(false); refresh(); }
        @Override public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int orr, int ob) { apply(); }
    }
}
