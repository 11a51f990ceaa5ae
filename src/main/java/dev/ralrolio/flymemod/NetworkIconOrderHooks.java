/*
 * Hooks the status icon container so Wi-Fi and mobile icons follow the configured order and
 * spacing. The onMeasure hook walks the visible icons and asks NetworkIconOrder how much gap space
 * the row needs. It stores that many pixels against the Wi-Fi view, and the two width hooks add
 * them to that view's reported width so the container measures the extra room. After the container
 * computes translations, the calculateIconTranslations hook reads them back and shifts icons by
 * the reserved amount. It then reorders and spaces them and writes new translations. settings
 * receives the container's context before mode and style are read, and refresh requests a new
 * layout on every container seen so far.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

final class NetworkIconOrderHooks {
    private static final String CONTAINER =
            "com.android.systemui.statusbar.phone.StatusIconContainer";
    private static final String WIFI =
            "com.flyme.systemui.statusbar.net.wifi.FlymeStatusBarWifiView";
    private static final String MOBILE =
            "com.flyme.systemui.statusbar.net.mobile.ui.view.FlymeModernStatusBarMobileView";

    private final Consumer<Context> settings;
    private final IntSupplier mode;
    private final IntSupplier style;
    // Extra width reserved after the Wi-Fi icon for the gap between network icons.
    private final WeakHashMap<View, Integer> reservedWidths = new WeakHashMap<>();
    /**
     * Weak-keyed set of every container seen by the hooks, used only by refresh.
     */
    private final Set<ViewGroup> containers =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Caches isIconVisible and isIconBlocked per concrete view class so the reflective lookup
     * happens once per class.
     */
    private final Map<Class<?>, Method[]> iconMethods = new HashMap<>();
    /**
     * Stays null if the class cannot be loaded; isWifi and isMobile then compare class names
     * instead.
     */
    private Class<?> wifiClass;
    private Class<?> mobileClass;
    /**
     * MIN_VALUE means not yet looked up; 0 means the resource was not found.
     */
    private int mobileGroupId = Integer.MIN_VALUE;

    NetworkIconOrderHooks(
            Consumer<Context> settings,
            IntSupplier mode,
            IntSupplier style) {
        this.settings = settings;
        this.mode = mode;
        this.style = style;
    }

    void install(
            ClassLoader loader,
            SignalHooks.Installer installer,
            Consumer<Method> deoptimize) throws ReflectiveOperationException {
        // A missing container class throws to the caller; the Wi-Fi and mobile classes are
        // optional.
        var container = loader.loadClass(CONTAINER);
        try {
            wifiClass = loader.loadClass(WIFI);
        } catch (ClassNotFoundException ignored) {
        }
        try {
            mobileClass = loader.loadClass(MOBILE);
        } catch (ClassNotFoundException ignored) {
        }
        var getViewState = container.getDeclaredMethod("getViewStateFromChild", View.class);
        getViewState.setAccessible(true);
        // The view-state field and accessors are resolved on whatever type getViewStateFromChild
        // returns.
        var stateClass = getViewState.getReturnType();
        var visibleState = stateClass.getField("visibleState");
        var getXTranslation = stateClass.getMethod("getXTranslation");
        var setXTranslation = stateClass.getMethod("setXTranslation", float.class);

        installer.hook(CONTAINER, "onMeasure", chain -> {
            var group = (ViewGroup) chain.getThisObject();
            containers.add(group);
            settings.accept(group.getContext());
            var kinds = new ArrayList<Integer>();
            View wifiView = null;
            boolean rtl = group.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Under RTL the children are read backwards, so the kind sequence follows the
                // on-screen direction instead of child index.
                var child = group.getChildAt(rtl ? group.getChildCount() - 1 - i : i);
                // The old reservation is dropped before the visibility check, so a hidden Wi-Fi
                // view keeps no extra width.
                if (isWifi(child)) reservedWidths.remove(child);
                // isIconVisibleAndUnblocked is reached only for VISIBLE children, and it throws if
                // a view class lacks the two public methods.
                if (child.getVisibility() != View.VISIBLE || !isIconVisibleAndUnblocked(child)) {
                    continue;
                }
                int kind = kind(group, child);
                // A fully transparent mobile group returns -1 and is left out entirely, so it
                // neither counts as a neighbour nor adds a gap.
                if (kind < 0) continue;
                kinds.add(kind);
                if (kind == NetworkIconOrder.WIFI) wifiView = child;
            }
            var categories = new int[kinds.size()];
            for (int i = 0; i < categories.length; i++) categories[i] = kinds.get(i);
            // Example: WIFI then MOBILE with style 1 at density 2.75 gives 2 × 2.75 = 5.5, which
            // rounds to 6 px.
            int reserved = Math.round(NetworkIconOrder.reservedDp(
                    categories, mode.getAsInt(), style.getAsInt())
                    * group.getResources().getDisplayMetrics().density);
            // The reservation is stored before proceed, so the original measure pass already sees
            // the wider Wi-Fi view through the width hooks.
            if (wifiView != null && reserved > 0) reservedWidths.put(wifiView, reserved);
            return chain.proceed();
        }, int.class, int.class);
        for (String method : new String[]{"getViewTotalMeasuredWidth", "getViewTotalWidth"}) {
            installer.hook(CONTAINER, method, chain -> {
                var result = chain.proceed();
                // Views without a reservation get 0 and their result passes through; otherwise a
                // width of 40 becomes 46 with a 6 px reservation.
                int reserved = reservedWidths.getOrDefault((View) chain.getArg(0), 0);
                return reserved == 0 ? result : Integer.valueOf(((Number) result).intValue() + reserved);
            }, View.class);
        }
        installer.hook(CONTAINER, "calculateIconTranslations", chain -> {
            // The original method runs first, so its translations exist before they are read and
            // adjusted.
            var result = chain.proceed();
            var group = (ViewGroup) chain.getThisObject();
            containers.add(group);
            settings.accept(group.getContext());
            int order = mode.getAsInt();
            int iconStyle = style.getAsInt();
            // With both settings 0 the translations are left exactly as computed.
            if (order == 0 && iconStyle == 0) return result;
            var states = new ArrayList<Object>();
            var views = new ArrayList<View>();
            var kinds = new ArrayList<Integer>();
            for (int i = 0; i < group.getChildCount(); i++) {
                var child = group.getChildAt(i);
                var state = getViewState.invoke(null, child);
                // Only children whose visibleState is 0 and that are VISIBLE with a positive width
                // take part.
                if (state == null || visibleState.getInt(state) != 0
                        || child.getVisibility() != View.VISIBLE || child.getWidth() <= 0) {
                    continue;
                }
                int kind = kind(group, child);
                if (kind < 0) continue;
                states.add(state);
                views.add(child);
                kinds.add(kind);
            }
            int count = states.size();
            var x = new float[count];
            var width = new float[count];
            var kindArray = new int[count];
            for (int i = 0; i < count; i++) {
                x[i] = ((Number) getXTranslation.invoke(states.get(i))).floatValue();
                width[i] = views.get(i).getWidth();
                kindArray[i] = kinds.get(i);
            }
            boolean rtl = group.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            for (int i = 0; i < count; i++) {
                int gap = reservedWidths.getOrDefault(views.get(i), 0);
                if (gap == 0) continue;
                var edge = x[i];
                for (int j = 0; j < count; j++) {
                    // The Wi-Fi view is included through the equality. Example: LTR, Wi-Fi at 30
                    // with gap 6 and mobile at 60, moves Wi-Fi to 36 while mobile stays at 60.
                    if (rtl ? x[j] >= edge : x[j] <= edge) {
                        x[j] += rtl ? -gap : gap;
                    }
                }
            }
            // Reordering runs before spacing, so gaps are chosen from the neighbours after the
            // swap.
            var positions = NetworkIconOrder.positions(x, width, kindArray, order);
            positions = NetworkIconOrder.spaced(positions, kindArray, iconStyle,
                    group.getResources().getDisplayMetrics().density, rtl);
            for (int i = 0; i < count; i++) setXTranslation.invoke(states.get(i), positions[i]);
            return result;
        });
        deoptimize.accept(container.getDeclaredMethod(
                "onLayout", boolean.class, int.class, int.class, int.class, int.class));
        deoptimize.accept(container.getDeclaredMethod("onMeasure", int.class, int.class));
    }

    private boolean isWifi(View view) {
        return wifiClass != null ? wifiClass.isInstance(view)
                : view.getClass().getName().equals(WIFI);
    }

    private boolean isMobile(View view) {
        return mobileClass != null ? mobileClass.isInstance(view)
                : view.getClass().getName().equals(MOBILE);
    }

    private boolean isIconVisibleAndUnblocked(View view) throws ReflectiveOperationException {
        var type = view.getClass();
        // The cache is a plain HashMap, and hook code is its only user.
        var methods = iconMethods.get(type);
        if (methods == null) {
            methods = new Method[]{
                    type.getMethod("isIconVisible"),
                    type.getMethod("isIconBlocked")
            };
            iconMethods.put(type, methods);
        }
        return (boolean) methods[0].invoke(view) && !(boolean) methods[1].invoke(view);
    }

    private int kind(ViewGroup group, View view) {
        if (isWifi(view)) return NetworkIconOrder.WIFI;
        if (!isMobile(view)) return NetworkIconOrder.OTHER;
        if (mobileGroupId == Integer.MIN_VALUE) {
            // Resolved once, from the first container's resources, and reused for every later
            // view.
            mobileGroupId = group.getResources().getIdentifier(
                    "mobile_group", "id", "com.android.systemui");
        }
        // A fully transparent mobile group is treated as hidden.
        View mobileGroup = mobileGroupId == 0 ? null : view.findViewById(mobileGroupId);
        // With no mobile_group id or no such child, the view always counts as MOBILE.
        return mobileGroup != null && mobileGroup.getAlpha() == 0f ? -1 : NetworkIconOrder.MOBILE;
    }

    void refresh() {
        // Iterates a copy so the weak set may change while layouts are requested.
        for (var view : new ArrayList<>(containers)) view.requestLayout();
    }
}
