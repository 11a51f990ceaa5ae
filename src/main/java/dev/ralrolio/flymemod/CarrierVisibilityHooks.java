/*
 * Forces the carrier-name text views of the system UI to GONE while enabled returns true. Once
 * enabled returns false, it restores the visibility their owners last requested. A hook on
 * View.setVisibility intercepts calls on these views and records each requested value. Hooks that
 * run after onFinishInflate and getNoSimTextView find the views and start tracking them. refresh
 * reapplies the current state to every tracked view.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class CarrierVisibilityHooks {
    private static final String[] IDS = {
            "keyguard_carrier_text",
            "shade_carrier_text",
            "no_carrier_text",
    };

    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    /**
     * Maps each tracked view to the visibility its owner last asked for; weak keys let views that
     * are gone be collected without explicit removal.
     */
    private final Map<View, Integer> views = new WeakHashMap<>();
    // Set while this class changes a view's visibility itself, so the hook lets the call through.
    private final ThreadLocal<Boolean> applying = new ThreadLocal<>();
    /**
     * Resolved once from the first view's resources; an entry is 0 when its name was not found.
     */
    private int[] cachedIds;

    CarrierVisibilityHooks(Consumer<Context> settings, BooleanSupplier enabled) {
        this.settings = settings;
        this.enabled = enabled;
    }

    void install(ClassLoader loader, SignalHooks.Installer installer,
            Consumer<Method> prepare) throws ReflectiveOperationException {
        Method setVisibility = View.class.getDeclaredMethod(
                "setVisibility", int.class);
        installer.hook(View.class.getName(), setVisibility.getName(),
                chain -> {
                    Object receiver = chain.getThisObject();
                    // A call is intercepted only for a TextView that apply is not currently
                    // changing and that is a carrier view. The requested value is stored before
                    // GONE is forced, so it can be restored later.
                    if (receiver instanceof TextView
                            && !Boolean.TRUE.equals(applying.get())
                            && target((View) receiver)) {
                        View view = (View) receiver;
                        settings.accept(view.getContext());
                        int requested = (int) chain.getArg(0);
                        views.put(view, requested);
                        return enabled.getAsBoolean()
                                ? chain.proceed(new Object[]{View.GONE})
                                : chain.proceed();
                    }
                    return chain.proceed();
                }, int.class);
        prepare.accept(setVisibility);

        String[] finishInflateOwners = {
                "com.android.systemui.statusbar.phone.KeyguardStatusBarView",
                "com.flyme.statusbar.bouncer.KeyguardBouncerStatusBarView",
                "com.android.systemui.shade.carrier.ShadeCarrier",
        };
        for (String className : finishInflateOwners) {
            Class<?> owner = loader.loadClass(className);
            Method method = owner.getDeclaredMethod("onFinishInflate");
            installer.hook(owner.getName(), method.getName(), chain -> {
                Object result = chain.proceed();
                View root = (View) chain.getThisObject();
                // Runs after the original onFinishInflate, so the children can be found; ids that
                // resolved to 0 are skipped.
                for (int id : resolveIds(root)) {
                    if (id != 0) track(root.findViewById(id));
                }
                return result;
            });
            prepare.accept(method);
        }

        Class<?> carrierGroup = loader.loadClass(
                "com.android.systemui.shade.carrier.ShadeCarrierGroup");
        Method noSim = carrierGroup.getDeclaredMethod("getNoSimTextView");
        installer.hook(carrierGroup.getName(), noSim.getName(), chain -> {
            Object result = chain.proceed();
            track((View) result);
            return result;
        });
        prepare.accept(noSim);
    }

    private int[] resolveIds(View root) {
        if (cachedIds == null) {
            int[] ids = new int[IDS.length];
            Resources resources = root.getResources();
            for (int i = 0; i < IDS.length; i++) {
                ids[i] = resources.getIdentifier(IDS[i], "id",
                        "com.android.systemui");
            }
            cachedIds = ids;
        }
        return cachedIds;
    }

    private boolean target(View view) {
        int id = view.getId();
        if (id != View.NO_ID) {
            for (int candidate : resolveIds(view)) {
                // candidate != 0 keeps an unresolved name from matching; a view without an id
                // still counts if it is tracked, like the view returned by getNoSimTextView.
                if (candidate != 0 && candidate == id) return true;
            }
        }
        return !views.isEmpty() && views.containsKey(view);
    }

    private void track(View view) {
        if (view == null) return;
        settings.accept(view.getContext());
        // putIfAbsent keeps a value already recorded by the setVisibility hook, so a view found
        // again keeps its last requested visibility.
        views.putIfAbsent(view, view.getVisibility());
        apply(view, views.get(view));
    }

    void refresh() {
        for (Map.Entry<View, Integer> entry : new ArrayList<>(views.entrySet())) {
            View view = entry.getKey();
            if (view != null) apply(view, entry.getValue());
        }
    }

    private void apply(View view, int requested) {
        // Example: with VISIBLE requested, the target is GONE while enabled and VISIBLE otherwise;
        // a view already at the target is left alone.
        int target = enabled.getAsBoolean() ? View.GONE : requested;
        if (view.getVisibility() == target) return;
        // Without this flag the hook would record the forced GONE as a new request and lose the
        // value to restore. The flag is cleared in finally, so an exception cannot leave this
        // thread bypassing the hook.
        applying.set(true);
        try {
            view.setVisibility(target);
        } finally {
            applying.remove();
        }
    }
}
