/*
 * Restyles SystemUI status-bar icons: cellular and Wi-Fi signal images are swapped for
 * StatusBarSignalDrawable wrappers, battery meters are measured and drawn from
 * StatusBarIconAssets, and the system_icons row gets extra right padding whenever a style is
 * active. install registers interceptors on LinearLayout, ImageView and the Wi-Fi and battery view
 * classes, and they all route through mode() to pick the style. Signal images are tracked in the
 * images map as Entry records, and apply() decides whether to keep, update or replace the wrapper.
 * The writing thread-local marks drawables this class sets itself so its own hooks let them
 * through. refresh() re-applies everything after a settings change, and a network callback
 * re-applies Wi-Fi images when the live RSSI crosses a bar boundary.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

final class StatusBarIconHooks {

    private static final String WIFI = "com.flyme.systemui.statusbar.net.wifi.FlymeStatusBarWifiView";
    private static final String BATTERY = "com.flyme.statusbar.battery.FlymeBatteryMeterView";

    /**
     * Given a view's context before each styling decision; what it does with that context belongs
     * to the caller.
     */
    private final Consumer<Context> settings;
    /**
     * Raw style value, clamped in mode() before use.
     */
    private final IntSupplier style;
    /**
     * Reflective handles on the battery view's public fields, read on every battery measure and
     * draw instead of the view's own logic.
     */
    private final Field level, charging, powerSave, tint, position, hidePercent, circle;
    private final Method togglePercent;
    private final Method measured;
    /**
     * Weak keys let image views that SystemUI discards drop out; each value keeps the stock
     * drawable and the mode last written for that view.
     */
    private final Map<ImageView, Entry> images = new WeakHashMap<>();
    /**
     * Value records whether the percent label was last wanted by syncBatteryPercent, so a later
     * change out of that state still re-runs the toggle once; the key set lets refresh() relayout
     * every battery seen.
     */
    private final Map<View, Boolean> batteries = new WeakHashMap<>();
    private final Map<View, RightPadding> rightPadding = new WeakHashMap<>();
    /**
     * True while this class is itself setting a drawable, so the ImageView hooks pass nested calls
     * straight through instead of re-wrapping them.
     */
    private final ThreadLocal<Boolean> writing = new ThreadLocal<>();
    private final Map<View, StatusBarBatteryDrawing> batteryDrawings = new WeakHashMap<>();
    /**
     * Resolving a resource entry name on every call would be costly, so the signal check is cached
     * per view id; ConcurrentHashMap because views may be checked from several threads.
     */
    private final ConcurrentHashMap<Integer, Boolean> signalViewIds = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Boolean> systemIconsIds = new ConcurrentHashMap<>();
    private StatusBarIconAssets assets;
    /**
     * -1 matches no clamped mode, so the first styled battery measure always computes the cached
     * size.
     */
    private int cachedBatteryMode = -1;
    private int cachedBatteryWidth;
    private int cachedBatteryHeight;
    private Consumer<View> batteryVisibleListener;
    private Field wifiActivityInField;
    private Field wifiActivityOutField;
    /**
     * The activity fields are looked up once, from the first Wi-Fi state seen; a missing field
     * stays null and reads as false.
     */
    private boolean wifiActivityFieldsResolved;
    /**
     * Both detail switches read false until setWifiDetails supplies real ones.
     */
    private BooleanSupplier wifiActivity = () -> false;
    private BooleanSupplier wifiVersion = () -> false;
    /**
     * Set before the registration attempt, so a failed registration is never retried.
     */
    private boolean wifiRssiRegistered;
    /**
     * Written on the network callback thread and read on the main thread, hence volatile;
     * Integer.MIN_VALUE means no usable reading.
     */
    private volatile int liveWifiRssi = Integer.MIN_VALUE;
    /**
     * Bar count behind the last posted refresh; -1 means none, so the next valid reading always
     * posts.
     */
    private int lastWifiBars4 = -1;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Resolves every battery field and method up front, so a missing member fails construction
     * with ReflectiveOperationException before any hook is installed. setMeasuredDimension is a
     * protected View method, so it is made accessible here for the battery onMeasure hook.
     */
    StatusBarIconHooks(ClassLoader classLoader, Consumer<Context> settings, IntSupplier style)
            throws ReflectiveOperationException {
        this.settings = settings;
        this.style = style;
        Class<?> battery = classLoader.loadClass(BATTERY);
        this.level = battery.getField("mLastLevel");
        this.charging = battery.getField("mCharging");
        this.powerSave = battery.getField("mLowPowerMode");
        this.tint = battery.getField("mFilterColor");
        this.position = battery.getField("mLevelPosition");
        this.hidePercent = battery.getField("mHidePercentAnyWay");
        this.circle = battery.getField("mShowingCircleBattery");
        this.togglePercent = battery.getMethod("toggleBatteryPercent", boolean.class);
        this.measured = View.class.getDeclaredMethod("setMeasuredDimension", int.class, int.class);
        this.measured.setAccessible(true);
    }

    void setBatteryVisibleListener(Consumer<View> listener) {
        this.batteryVisibleListener = listener;
    }

    void setWifiDetails(BooleanSupplier activity, BooleanSupplier version) {
        this.wifiActivity = activity;
        this.wifiVersion = version;
    }

    /**
     * Builds the assets once and caches them; on NameNotFoundException it returns null and, since
     * nothing is cached, tries again on the next call.
     */
    private StatusBarIconAssets assets(Context context) {
        if (assets == null) {
            try {
                assets = new StatusBarIconAssets(context);
            } catch (PackageManager.NameNotFoundException ignored) {
                return null;
            }
        }
        return assets;
    }

    /**
     * Returns 0, meaning stock icons, unless the clamped style is nonzero and the assets load and
     * provide it; for example a style of 2 with assets lacking it yields 0. A nonzero result
     * therefore guarantees assets(context) is non-null, which the battery hooks rely on.
     */
    private int mode(Context context) {
        int value = StatusBarIconStyle.clamp(style.getAsInt());
        if (value == 0) {
            return 0;
        }
        StatusBarIconAssets resources = assets(context);
        return resources == null || !resources.available(value) ? 0 : value;
    }

    void install(ClassLoader classLoader, SignalHooks.Installer hook, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        // Runs for every LinearLayout but acts only on the system_icons view. original holds the
        // padding without our extra; when the current padding differs from what we last applied,
        // someone else changed it and it becomes the new original. Example at density 3: extra is
        // 6, original 10 gives applied 16; the next pass sees 16 and keeps 10; switching to mode 0
        // applies 10 again.
        hook.hook("android.widget.LinearLayout", "onMeasure", chain -> {
            View view = (View) chain.getThisObject();
            if (isSystemIcons(view)) {
                settings.accept(view.getContext());
                RightPadding padding = rightPadding.computeIfAbsent(view,
                        value -> new RightPadding(value.getPaddingRight()));
                int current = view.getPaddingRight();
                if (current != padding.applied) {
                    padding.original = current;
                }
                int extra = mode(view.getContext()) == 0 ? 0 : Math.round(view.getResources().getDisplayMetrics().density * 2f);
                padding.applied = padding.original + extra;
                if (current != padding.applied) {
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                            padding.applied, view.getPaddingBottom());
                }
            }
            return chain.proceed();
        }, int.class, int.class);
        // The stock call runs with writing set, so the setImageDrawable it makes internally is not
        // intercepted a second time. The previous flag value is restored rather than cleared,
        // which keeps an outer write() in force. Only afterwards is the view captured by resource
        // id, since capture reads the drawable the stock call just installed.
        hook.hook("android.widget.ImageView", "setImageResource", chain -> {
            if (Boolean.TRUE.equals(writing.get())) {
                return chain.proceed();
            }
            ImageView view = (ImageView) chain.getThisObject();
            Boolean previous = writing.get();
            writing.set(true);
            Object result;
            try {
                result = chain.proceed();
            } finally {
                if (previous == null) {
                    writing.remove();
                } else {
                    writing.set(previous);
                }
            }
            if (isSignalView(view)) {
                capture(view, (Integer) chain.getArg(0));
            }
            return result;
        }, int.class);

        // Cellular drawables reach here directly, without a resource id. If the view already shows
        // a wrapper for the same drawable in the current mode, the entry is refreshed and the
        // stock call is skipped, so the wrapper stays on screen. Otherwise the stock drawable is
        // set first and then wrapped by apply().
        hook.hook("android.widget.ImageView", "setImageDrawable", chain -> {
            if (Boolean.TRUE.equals(writing.get())) {
                return chain.proceed();
            }
            ImageView view = (ImageView) chain.getThisObject();
            Drawable drawable = (Drawable) chain.getArg(0);
            if (StatusBarSignalDrawable.isCellular(drawable) && isSignalView(view)) {
                settings.accept(view.getContext());
                int mode = mode(view.getContext());
                if (mode != 0) {
                    Drawable visible = view.getDrawable();
                    if (visible instanceof StatusBarSignalDrawable
                            && ((StatusBarSignalDrawable) visible).wraps(drawable, mode)) {
                        Entry reused = images.get(view);
                        if (reused != null) {
                            reused.original = drawable;
                            reused.signal = StatusBarIconStyle.cellular(drawable.getLevel());
                            reused.applied = mode;
                        }
                        ((StatusBarSignalDrawable) visible).syncTint(view.getImageTintList());
                        ((StatusBarSignalDrawable) visible).connect();
                        ((StatusBarSignalDrawable) visible).syncLiveCellular();
                        return null;
                    }
                }
                Object result = chain.proceed();
                Entry entry = new Entry(drawable,
                        StatusBarIconStyle.cellular(drawable.getLevel()));
                images.put(view, entry);
                apply(view, entry);
                return result;
            }
            // For a tracked view receiving any drawable other than our wrapper: a formerly
            // cellular view is dropped from tracking, while any other view takes the new drawable
            // as its stock image, and applied = -1 forces a fresh wrapper.
            Object result = chain.proceed();
            if (!images.isEmpty()) {
                Entry entry = images.get(view);
                if (entry != null && !(drawable instanceof StatusBarSignalDrawable)) {
                    if (StatusBarSignalDrawable.isCellular(entry.original)) {
                        images.remove(view);
                    } else {
                        entry.original = drawable;
                        entry.applied = -1;
                        apply(view, entry);
                    }
                }
            }
            return result;
        }, Drawable.class);

        Class<?> wifi = classLoader.loadClass(WIFI);
        Field icon = wifi.getField("mWifiIcon");
        Field wifiState = wifi.getField("mState");
        Field resource = wifiState.getType().getField("resId");
        // After the stock update, the state's resource id drives capture(). Its activity flags
        // then override the ones apply() would otherwise guess from the resource name, which is
        // why hasWifiState is set.
        hook.hook(WIFI, "applyWifiState", chain -> {
            Object result = chain.proceed();
            Object state = wifiState.get(chain.getThisObject());
            ImageView view = (ImageView) icon.get(chain.getThisObject());
            if (state != null && view != null) {
                capture(view, resource.getInt(state));
                Entry entry = images.get(view);
                if (entry != null) {
                    entry.hasWifiState = true;
                    entry.wifi.incoming = activity(state, "activityIn");
                    entry.wifi.outgoing = activity(state, "activityOut");
                    apply(view, entry);
                }
            }
            return result;
        }, wifiState.getType());

        // In mode 2 with a stock position of 2, the stock toggle runs with position temporarily
        // set to 1; the finally block restores the real value even if the call throws.
        hook.hook(BATTERY, "toggleBatteryPercent", chain -> {
            View view = (View) chain.getThisObject();
            settings.accept(view.getContext());
            batteries.putIfAbsent(view, false);
            int stock = position.getInt(view);
            if (mode(view.getContext()) == 2 && stock == 2) {
                position.setInt(view, 1);
                try {
                    return chain.proceed();
                } finally {
                    position.setInt(view, stock);
                }
            }
            return chain.proceed();
        }, boolean.class);
        // Percent state is synced before the stock measure so that measure sees the right label.
        // In a styled, non-native mode the measured size is then overwritten with the frame size
        // plus spacing, cached per mode and shared by all battery views. Example: a 40x20 frame
        // with spacing 2.3 gives 43x20. A frame with no intrinsic size leaves the stock
        // measurement in place.
        hook.hook(BATTERY, "onMeasure", chain -> {
            View view = (View) chain.getThisObject();
            settings.accept(view.getContext());
            int mode = mode(view.getContext());
            syncBatteryPercent(view, mode);
            Object result = chain.proceed();
            if (mode == 0 || nativeBattery(view)) {
                return result;
            }
            StatusBarIconAssets resources = assets(view.getContext());
            if (cachedBatteryMode != mode) {
                Drawable frame = resources.battery(mode, "frame");
                int fHeight = frame.getIntrinsicHeight();
                int fWidth = frame.getIntrinsicWidth();
                cachedBatteryWidth = fHeight > 0 && fWidth > 0
                        ? (int) Math.ceil(resources.batterySpacing(mode)) + fWidth : 0;
                cachedBatteryHeight = fHeight > 0 && fWidth > 0 ? fHeight : 0;
                cachedBatteryMode = mode;
            }
            if (cachedBatteryHeight > 0 && cachedBatteryWidth > 0) {
                measured.invoke(view, cachedBatteryWidth, cachedBatteryHeight);
            }
            return result;
        }, int.class, int.class);
        // Battery views are first registered here or in the toggle hook, which puts them in reach
        // of refresh().
        hook.hook(BATTERY, "onDraw", chain -> {
            View view = (View) chain.getThisObject();
            settings.accept(view.getContext());
            batteries.putIfAbsent(view, false);
            Consumer<View> visibleListener = batteryVisibleListener;
            if (visibleListener != null) {
                visibleListener.accept(view);
            }
            // If mode 2 wants the percent label but the view has not yet been synced to it, the
            // sync and relayout are posted, so they run outside this draw pass.
            int mode = mode(view.getContext());
            if (mode == 2 && position.getInt(view) == 2
                    && !Boolean.TRUE.equals(batteries.get(view))) {
                view.post(() -> {
                    try {
                        syncBatteryPercent(view, mode(view.getContext()));
                        view.requestLayout();
                        view.invalidate();
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                });
            }
            // A negative level means no reading yet, so the stock drawing is kept.
            if (mode == 0 || nativeBattery(view) || level.getInt(view) < 0) {
                return chain.proceed();
            }
            StatusBarIconAssets resources = assets(view.getContext());
            Canvas canvas = (Canvas) chain.getArg(0);
            // The first ceil(spacing) pixels are reserved for spacing. Drawing shifts right by
            // spacing in LTR and by reserved - spacing in RTL; with spacing 2.3 that is 2.3 or
            // 0.7. The drawn width excludes the reserved pixels.
            float spacing = resources.batterySpacing(mode);
            int reserved = (int) Math.ceil(spacing);
            int save = canvas.save();
            try {
                float dx = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                        ? reserved - spacing : spacing;
                if (dx != 0f) {
                    canvas.translate(dx, 0f);
                }
                StatusBarBatteryDrawing task = batteryDrawings.computeIfAbsent(view,
                        value -> new StatusBarBatteryDrawing());
                task.draw(resources, canvas, mode, view.getWidth() - reserved, view.getHeight(),
                        level.getInt(view), tint.getInt(view), charging.getBoolean(view),
                        powerSave.getBoolean(view),
                        mode != 2 && position.getInt(view) == 2 && !hidePercent.getBoolean(view));
            } finally {
                canvas.restoreToCount(save);
            }
            return null;
        }, Canvas.class);
        // Every declared method of the battery and Wi-Fi classes with one of these names is handed
        // to deoptimize, overloads included.
        for (String name : new String[]{BATTERY, WIFI}) {
            for (Method method : classLoader.loadClass(name).getDeclaredMethods()) {
                if (method.getName().equals("onMeasure")
                        || method.getName().equals("onDraw")
                        || method.getName().equals("initViewState")
                        || method.getName().equals("updateState")
                        || method.getName().equals("applyWifiState")
                        || method.getName().equals("toggleBatteryPercent")) {
                    deoptimize.accept(method);
                }
            }
        }
    }

    /**
     * Calls toggleBatteryPercent(false) whenever the percent is wanted now or was wanted on the
     * previous sync, so leaving that state also re-runs the toggle once. That call passes through
     * the toggle hook, which may swap the position during the call.
     */
    private void syncBatteryPercent(View view, int mode) throws ReflectiveOperationException {
        boolean wanted = mode == 2 && position.getInt(view) == 2;
        Boolean previous = batteries.put(view, wanted);
        if (wanted || Boolean.TRUE.equals(previous)) {
            togglePercent.invoke(view, false);
        }
    }

    /**
     * Position 3 or a circle meter leaves the battery to its stock measure and draw.
     */
    private boolean nativeBattery(Object meter) throws IllegalAccessException {
        return position.getInt(meter) == 3 || circle.getBoolean(meter);
    }

    /**
     * True only for views whose id names mobile_signal or wifi_signal in SystemUI. Views from
     * other packages return false without being cached, and an id with no entry name is cached as
     * false.
     */
    private boolean isSignalView(ImageView view) {
        int id = view.getId();
        if (id == View.NO_ID) {
            return false;
        }
        Boolean cached = signalViewIds.get(id);
        if (cached != null) {
            return cached;
        }
        if (!"com.android.systemui".equals(view.getContext().getPackageName())) {
            return false;
        }
        boolean result = false;
        try {
            String name = view.getResources().getResourceEntryName(id);
            result = "mobile_signal".equals(name) || "wifi_signal".equals(name);
        } catch (Resources.NotFoundException ignored) {
        }
        signalViewIds.put(id, result);
        return result;
    }

    /**
     * Same lookup and caching as isSignalView, matching only the system_icons entry name.
     */
    private boolean isSystemIcons(View view) {
        int id = view.getId();
        if (id == View.NO_ID) {
            return false;
        }
        Boolean cached = systemIconsIds.get(id);
        if (cached != null) {
            return cached;
        }
        if (!"com.android.systemui".equals(view.getContext().getPackageName())) {
            return false;
        }
        boolean result = false;
        try {
            result = "system_icons".equals(view.getResources().getResourceEntryName(id));
        } catch (Resources.NotFoundException ignored) {
        }
        systemIconsIds.put(id, result);
        return result;
    }

    /**
     * If the resource name is not a known signal (or has no name), the view is untracked and its
     * stock drawable is restored when our wrapper is still showing. Only non-wrapper drawables
     * become original, so a wrapper never wraps itself. A changed signal or a missing wrapper
     * resets applied to -1 to force a rebuild.
     */
    private void capture(ImageView view, int resource) {
        String name = "";
        StatusBarIconStyle.Signal signal = null;
        try {
            name = view.getResources().getResourceEntryName(resource);
            signal = StatusBarIconStyle.signal(name);
        } catch (Resources.NotFoundException ignored) {
        }
        if (signal == null) {
            Entry removed = images.remove(view);
            if (removed != null && view.getDrawable() instanceof StatusBarSignalDrawable) {
                write(view, removed.original);
            }
            return;
        }
        settings.accept(view.getContext());
        Drawable drawable = view.getDrawable();
        if (drawable == null) {
            return;
        }
        Entry entry = images.get(view);
        if (entry == null) {
            entry = new Entry(drawable, signal);
            images.put(view, entry);
        } else {
            if (!(drawable instanceof StatusBarSignalDrawable)) {
                entry.original = drawable;
            }
            if (!signal.equals(entry.signal) || !(drawable instanceof StatusBarSignalDrawable)) {
                entry.applied = -1;
            }
            entry.signal = signal;
        }
        entry.resourceName = name;
        apply(view, entry);
    }

    /**
     * Both field handles are resolved from the first state object's class and reused for every
     * later state.
     */
    private boolean activity(Object state, String name) {
        if (!wifiActivityFieldsResolved) {
            Class<?> type = state.getClass();
            try {
                wifiActivityInField = type.getField("activityIn");
            } catch (ReflectiveOperationException ignored) {
            }
            try {
                wifiActivityOutField = type.getField("activityOut");
            } catch (ReflectiveOperationException ignored) {
            }
            wifiActivityFieldsResolved = true;
        }
        Field field = "activityIn".equals(name) ? wifiActivityInField : wifiActivityOutField;
        if (field == null) {
            return false;
        }
        try {
            return field.getBoolean(state);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * A version found in the resource name wins. Otherwise the connected network's
     * WifiInfo.getWifiStandard() is mapped: 4, 5 and 6 keep their value, 8 becomes 7, and any
     * other code, a missing WifiInfo or a runtime failure gives 0.
     */
    private int wifiVersion(ImageView view, Entry entry) {
        int fromResource = WifiIconDetails.version(entry.resourceName);
        if (fromResource > 0) {
            return fromResource;
        }
        try {
            WifiManager manager = view.getContext().getSystemService(WifiManager.class);
            WifiInfo info = manager == null ? null : manager.getConnectionInfo();
            if (info == null) {
                return 0;
            }
            int standard = info.getWifiStandard();
            return switch (standard) {
                case 4 -> 4;
                case 5 -> 5;
                case 6 -> 6;
                case 8 -> 7;
                default -> 0;
            };
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Looks up SystemUI's own drawable for the level, e.g. level 2 gives stat_sys_wifi_signal_3
     * and an unavailable signal gives the _null variant; if no such drawable exists, the stock
     * drawable is used.
     */
    private Drawable nativeWifiBase(ImageView view, Entry entry) {
        String name = "stat_sys_wifi_signal_"
                + (entry.signal.unavailable() ? "null" : entry.signal.level() + 1);
        int id = view.getResources().getIdentifier(name, "drawable", "com.android.systemui");
        return id == 0 ? entry.original : view.getContext().getDrawable(id);
    }

    private static boolean isColorOs(int mode) {
        return mode == 1 || mode == 2;
    }

    /**
     * Registers a single Wi-Fi network callback on the application context.
     * FLAG_INCLUDE_LOCATION_INFO asks the platform not to redact the WifiInfo in the callback's
     * capabilities. Every valid reading is stored, but a main-thread refresh is posted only when
     * the optimistic 4-bar count changes.
     */
    private void ensureWifiRssiWatcher(Context context) {
        if (wifiRssiRegistered || context == null) {
            return;
        }
        wifiRssiRegistered = true;
        try {
            ConnectivityManager manager = context.getApplicationContext().getSystemService(ConnectivityManager.class);
            if (manager == null) {
                return;
            }
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            manager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback(
                    ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    int rssi = extractRssi(caps);
                    if (!StatusBarIconStyle.isValidWifiRssi(rssi)) {
                        return;
                    }
                    liveWifiRssi = rssi;
                    int bars4 = StatusBarIconStyle.optimisticWifiBars4(rssi);
                    if (bars4 != lastWifiBars4) {
                        lastWifiBars4 = bars4;
                        mainHandler.post(StatusBarIconHooks.this::refreshWifiSignals);
                    }
                }

                @Override
                public void onLost(Network network) {
                    liveWifiRssi = Integer.MIN_VALUE;
                    lastWifiBars4 = -1;
                }
            });
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Prefers the RSSI from the WifiInfo transport info and falls back to the capabilities' signal
     * strength; anything invalid becomes Integer.MIN_VALUE.
     */
    private static int extractRssi(NetworkCapabilities caps) {
        if (caps == null) {
            return Integer.MIN_VALUE;
        }
        TransportInfo transportInfo = caps.getTransportInfo();
        if (transportInfo instanceof WifiInfo) {
            int rssi = ((WifiInfo) transportInfo).getRssi();
            if (StatusBarIconStyle.isValidWifiRssi(rssi)) {
                return rssi;
            }
        }
        int signal = caps.getSignalStrength();
        return StatusBarIconStyle.isValidWifiRssi(signal) ? signal : Integer.MIN_VALUE;
    }

    /**
     * Uses the callback's live value when valid; otherwise it polls WifiManager once and seeds
     * both caches from a valid answer, so the callback only posts on a later change.
     */
    private int resolveWifiRssi(Context context) {
        int rssi = liveWifiRssi;
        if (StatusBarIconStyle.isValidWifiRssi(rssi)) {
            return rssi;
        }
        try {
            WifiManager manager = context.getSystemService(WifiManager.class);
            WifiInfo info = manager == null ? null : manager.getConnectionInfo();
            if (info != null) {
                rssi = info.getRssi();
                if (StatusBarIconStyle.isValidWifiRssi(rssi)) {
                    liveWifiRssi = rssi;
                    lastWifiBars4 = StatusBarIconStyle.optimisticWifiBars4(rssi);
                    return rssi;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Only for an available Wi-Fi signal in modes 1 or 2 is the level replaced by a Signal built
     * from the RSSI's optimistic 4-bar count; all other signals, or no valid RSSI, pass through
     * unchanged.
     */
    private StatusBarIconStyle.Signal effectiveSignal(Context context, StatusBarIconStyle.Signal raw, int mode) {
        if (!raw.wifi() || raw.unavailable() || !isColorOs(mode)) {
            return raw;
        }
        ensureWifiRssiWatcher(context);
        int rssi = resolveWifiRssi(context);
        if (StatusBarIconStyle.isValidWifiRssi(rssi)) {
            return new StatusBarIconStyle.Signal(true,
                    StatusBarIconStyle.optimisticWifiBars4(rssi), 4, false);
        }
        return raw;
    }

    private void refreshWifiSignals() {
        // Iterates over a copy so the weakly keyed map is not walked live while apply() runs;
        // entries whose key has already been cleared are skipped.
        for (Map.Entry<ImageView, Entry> mapped : new ArrayList<>(images.entrySet())) {
            ImageView view = mapped.getKey();
            Entry entry = mapped.getValue();
            if (view == null || entry == null || entry.signal == null || !entry.signal.wifi()) {
                continue;
            }
            apply(view, entry);
        }
    }

    /**
     * A cellular signal is always recomputed from the stock drawable's level. In mode 0 with no
     * Wi-Fi details enabled, the stock drawable is restored and applied becomes 0. Otherwise an
     * existing wrapper for the same mode only gets a new signal, and anything else gets a new
     * wrapper, built on SystemUI's native Wi-Fi image in mode 0.
     */
    private void apply(ImageView view, Entry entry) {
        int mode = mode(view.getContext());
        if (entry.original == null) {
            return;
        }
        if (StatusBarSignalDrawable.isCellular(entry.original)) {
            entry.signal = StatusBarIconStyle.cellular(entry.original.getLevel());
        }
        boolean details = entry.signal.wifi()
                && (wifiActivity.getAsBoolean() || wifiVersion.getAsBoolean());
        if (mode == 0 && !details) {
            if (view.getDrawable() instanceof StatusBarSignalDrawable) {
                write(view, entry.original);
            }
            entry.applied = 0;
            return;
        }
        StatusBarIconStyle.Signal displaySignal = effectiveSignal(view.getContext(), entry.signal, mode);
        if (entry.applied == mode && view.getDrawable() instanceof StatusBarSignalDrawable) {
            ((StatusBarSignalDrawable) view.getDrawable()).updateSignal(displaySignal);
        } else {
            Drawable base = mode == 0 ? nativeWifiBase(view, entry) : entry.original;
            write(view, new StatusBarSignalDrawable(assets(view.getContext()),
                    displaySignal, mode, base));
            entry.applied = mode;
        }
        // Without a real Wi-Fi state, activity is guessed from the resource name's suffix: a name
        // ending in _inout sets both incoming and outgoing, while _in or _out sets one of them.
        if (entry.signal.wifi()) {
            Drawable visible = view.getDrawable();
            if (visible instanceof StatusBarSignalDrawable) {
                entry.wifi.showActivity = wifiActivity.getAsBoolean();
                entry.wifi.showVersion = wifiVersion.getAsBoolean();
                entry.wifi.version = entry.wifi.showVersion ? wifiVersion(view, entry) : 0;
                if (!entry.hasWifiState) {
                    entry.wifi.incoming = entry.resourceName.endsWith("_in")
                            || entry.resourceName.endsWith("_inout");
                    entry.wifi.outgoing = entry.resourceName.endsWith("_out")
                            || entry.resourceName.endsWith("_inout");
                }
                ((StatusBarSignalDrawable) visible).wifiDetails(entry.wifi,
                        view.getResources().getDisplayMetrics().density);
            }
        }
    }

    /**
     * writing is set so the setImageDrawable hooks pass this call through; tint sync and connect
     * run after the set, once the wrapper is on the view.
     */
    private void write(ImageView view, Drawable drawable) {
        Boolean previous = writing.get();
        writing.set(true);
        try {
            view.setImageDrawable(drawable);
            if (drawable instanceof StatusBarSignalDrawable) {
                ((StatusBarSignalDrawable) drawable).syncTint(view.getImageTintList());
                ((StatusBarSignalDrawable) drawable).connect();
            }
        } finally {
            if (previous == null) {
                writing.remove();
            } else {
                writing.set(previous);
            }
        }
    }

    /**
     * Re-applies every tracked image, re-syncs percent state and relayouts every battery, and
     * relayouts the padded rows so their onMeasure hook recomputes the extra padding. A sync
     * failure is swallowed so one view cannot stop the rest.
     */
    void refresh() {
        for (Map.Entry<ImageView, Entry> entry : new ArrayList<>(images.entrySet())) {
            apply(entry.getKey(), entry.getValue());
        }
        for (View view : new ArrayList<>(batteries.keySet())) {
            if (view == null) {
                continue;
            }
            try {
                syncBatteryPercent(view, mode(view.getContext()));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            view.requestLayout();
            view.invalidate();
        }
        for (View view : new ArrayList<>(rightPadding.keySet())) {
            view.requestLayout();
        }
    }

    /**
     * applied is the padding last written by the hook and original is the padding beneath it,
     * without our extra.
     */
    private static final class RightPadding {
        int applied;
        int original;

        RightPadding(int original) {
            this.applied = this.original = original;
        }
    }

    /**
     * applied holds the mode last written to the view, 0 when the stock image was restored and -1
     * to force a new wrapper; hasWifiState means the activity flags came from a real Wi-Fi state
     * rather than the resource name.
     */
    private static final class Entry {
        Drawable original;
        StatusBarIconStyle.Signal signal;
        int applied;
        String resourceName = "";
        final WifiIconDetails wifi = new WifiIconDetails();
        boolean hasWifiState;

        Entry(Drawable original, StatusBarIconStyle.Signal signal) {
            this.original = original;
            this.signal = signal;
        }
    }
}
