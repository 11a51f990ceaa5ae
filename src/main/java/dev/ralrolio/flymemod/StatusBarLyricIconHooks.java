/*
 * Hides the ticker's icon switcher view whenever the feature is enabled, and otherwise gives it
 * the visibility last requested by the system. A hook after the ticker's onFinishInflate binds
 * that view to a State. A hook on View.setVisibility records each request and replaces it with
 * GONE while enabled. refresh re-applies every State on the main thread. No overlap test is made:
 * enablement alone decides.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class StatusBarLyricIconHooks {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    /**
     * Weak keys let an inflated icon and its State be collected along with the ticker.
     */
    private final Map<View, State> icons = new WeakHashMap<>();
    // Set while this class changes an icon's visibility itself, so the hook lets the call through.
    private final ThreadLocal<Boolean> applying = new ThreadLocal<>();

    StatusBarLyricIconHooks(Consumer<Context> settings, BooleanSupplier enabled) {
        this.settings = settings; this.enabled = enabled;
    }

    void install(ClassLoader classLoader, SignalHooks.Installer installer, Consumer<Method> deoptimizer)
            throws ReflectiveOperationException {
        Class<?> ticker = classLoader.loadClass("com.flyme.systemui.statusbar.ticker.AdvertTickerView");
        Field icon = ticker.getField("mIconSwitcher");
        installer.hook(ticker.getName(), "onFinishInflate", chain -> {
            // The field is read after the original inflate so that it already holds the view.
            Object result = chain.proceed(); View view = (View) icon.get(chain.getThisObject());
            // Each view is bound only once, even if inflation runs again on it.
            if (view != null && !icons.containsKey(view)) {
                settings.accept(view.getContext());
                State state = new State(view); icons.put(view, state);
                // Applied at once so an icon inflated while the feature is enabled starts hidden.
                view.addOnAttachStateChangeListener(state); state.apply();
            }
            return result;
        });
        installer.hook("android.view.View", "setVisibility", chain -> {
            if (icons.isEmpty()) return chain.proceed();
            View view = (View) chain.getThisObject(); State state = icons.get(view);
            if (state == null || Boolean.TRUE.equals(applying.get())) return chain.proceed();
            settings.accept(view.getContext());
            int requested = (Integer) chain.getArg(0); state.nativeVisibility = requested;
            // Example: while enabled, a request for VISIBLE is stored as VISIBLE but GONE is set;
            // after the feature is disabled, refresh restores VISIBLE.
            return chain.proceed(new Object[]{enabled.getAsBoolean() ? View.GONE : requested});
        }, int.class);
        // Methods are matched by name only, so every overload declared on the ticker class is
        // passed, but inherited ones are not.
        for (String name : new String[]{"addNotification", "removeNotification", "setVisibility", "onFinishInflate"})
            for (Method method : ticker.getDeclaredMethods()) if (method.getName().equals(name)) deoptimizer.accept(method);
    }

    void refresh() {
        // Re-posts itself so that visibility changes always run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::refresh); return; }
        for (State state : new ArrayList<>(icons.values())) state.apply();
    }

    private final class State implements View.OnAttachStateChangeListener {
        private final WeakReference<View> owner;
        private int nativeVisibility;
        State(View icon) { owner = new WeakReference<>(icon); nativeVisibility = icon.getVisibility(); }

        void apply() {
            View icon = owner.get(); if (icon == null) return;
            int target = enabled.getAsBoolean() ? View.GONE : nativeVisibility;
            if (icon.getVisibility() == target) return;
            applying.set(Boolean.TRUE);
            try { icon.setVisibility(target); } finally { applying.remove(); }
        }

        @Override public void onViewAttachedToWindow(View view) { apply(); }
        /**
         * Nothing to release on detach, since a State registers no other listeners.
         */
        @Override public void onViewDetachedFromWindow(View view) {}
    }
}
