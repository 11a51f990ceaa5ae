/*
 * Looks up the module's bundled drawables and colors by name through a package context for the
 * module. It caches resource ids (including misses), drawable constant states and per-style
 * completeness. Names are a style prefix plus type, level or layer. A zero id means missing, so
 * callers get null or a default color instead of an exception. Each drawable comes back mutated,
 * so tinting one copy leaves the others unchanged.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

final class StatusBarIconAssets {
    private final Context context;
    private final Map<String, Drawable.ConstantState> states = new HashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();
    private final Map<Integer, Boolean> available = new HashMap<>();

    StatusBarIconAssets(Context host) throws PackageManager.NameNotFoundException {
        // createPackageContext throws NameNotFoundException when that package is not installed.
        context = host.createPackageContext("dev.ralrolio.flymemod", 0);
    }

    /**
     * Every non-HyperOS value, DEFAULT included, gets the ColorOS prefix.
     */
    private String prefix(int style) {
        return style == StatusBarIconStyle.HYPER_OS
            ? "status_bar_hyperos_" : "status_bar_coloros_";
    }

    /**
     * getIdentifier returns 0 for an unknown name. That 0 is cached too, so each missing name is
     * searched for once.
     */
    private int id(String name) {
        return ids.computeIfAbsent(name, key -> context.getResources()
            .getIdentifier(key, "drawable", "dev.ralrolio.flymemod"));
    }

    /**
     * True only when Wi-Fi and mobile levels 0–4 plus the battery frame and fill all exist. The
     * result is cached per style, false included.
     */
    boolean available(int style) {
        if (StatusBarIconStyle.clamp(style) == StatusBarIconStyle.DEFAULT) return false;
        Boolean cached = available.get(style);
        if (cached != null) return cached;
        boolean complete = true;
        String prefix = prefix(style);
        for (String type : new String[]{"wifi", "mobile"}) {
            for (int level = 0; level <= 4; level++) {
                // break leaves only the level loop, but complete stays false.
                if (id(prefix + type + "_" + level) == 0) { complete = false; break; }
            }
        }
        // Matches the vertical prefix that battery() adds for the non-charging layers.
        String battery = prefix + (style == StatusBarIconStyle.COLOR_OS_VERTICAL
            ? "vertical_" : "") + "battery_";
        if (complete) complete = id(battery + "frame") != 0 && id(battery + "fill") != 0;
        available.put(style, complete);
        return complete;
    }

    private Drawable load(String name) {
        int identifier = id(name);
        if (identifier == 0) return null;
        Drawable.ConstantState state = states.get(name);
        // Only states that exist are cached. A drawable without one is returned mutated and loaded
        // again next time.
        if (state == null) {
            Drawable drawable = context.getDrawable(identifier);
            state = drawable.getConstantState();
            if (state == null) return drawable.mutate();
            states.put(name, state);
        }
        return state.newDrawable(context.getResources()).mutate();
    }

    Drawable signal(int style, StatusBarIconStyle.Signal signal) {
        String prefix = prefix(style);
        String type = signal.wifi() ? "wifi" : "mobile";
        // HyperOS Wi-Fi uses three bars; every other icon uses four.
        int bars = StatusBarIconStyle.bars(signal, style == StatusBarIconStyle.HYPER_OS && signal.wifi() ? 3 : 4);
        if (signal.unavailable()) {
            // Unavailable Wi-Fi names carry the bar count and mobile names do not. If the variant
            // is missing, the plain level icon is used.
            Drawable unavailable = load(prefix + type + "_unavailable" + (signal.wifi() ? "_" + bars : ""));
            if (unavailable != null) return unavailable;
        }
        return load(prefix + type + "_" + bars);
    }

    int batteryColor(int style, boolean charging, boolean powerSave, int level, int defaultColor) {
        // Charging beats power save, which beats low (level 20 or less). Level 15 while charging
        // picks "charging", and a normal state keeps defaultColor.
        String state = charging ? "charging" : powerSave ? "power_save" : level <= 20 ? "low" : null;
        if (state == null) return defaultColor;
        String name = prefix(style) + "battery_" + state + "_color";
        int identifier = ids.computeIfAbsent(name, key -> context.getResources()
            .getIdentifier(key, "color", "dev.ralrolio.flymemod"));
        return identifier == 0 ? defaultColor : context.getColor(identifier);
    }

    Drawable battery(int style, String layer) {
        String prefix = prefix(style);
        // The charging bolt has no vertical variant, so both ColorOS styles share it.
        if (!layer.equals("charging") && style == StatusBarIconStyle.COLOR_OS_VERTICAL)
            prefix += "vertical_";
        return load(prefix + "battery_" + layer);
    }

    float signalInset(int style) {
        float density = context.getResources().getDisplayMetrics().density;
        // ColorOS styles inset signals by density rounded to whole pixels, e.g. 2.75 becomes 3.
        return style == StatusBarIconStyle.COLOR_OS || style == StatusBarIconStyle.COLOR_OS_VERTICAL
            ? Math.round(density) : 0f;
    }

    float batterySpacing(int style) {
        return style == StatusBarIconStyle.COLOR_OS
                || style == StatusBarIconStyle.COLOR_OS_VERTICAL
            ? context.getResources().getDisplayMetrics().density * 1.5f : 0f;
    }

    /**
     * Scales to fit while keeping aspect ratio, then centers. An intrinsic size of 0 or less
     * counts as 1. A 24 × 12 drawable in 12 × 12 bounds becomes 12 × 6 at top offset 3.
     */
    static void fit(Drawable drawable, Rect bounds) {
        float scale = Math.min((float) bounds.width() / Math.max(1, drawable.getIntrinsicWidth()),
            (float) bounds.height() / Math.max(1, drawable.getIntrinsicHeight()));
        int width = Math.round(drawable.getIntrinsicWidth() * scale);
        int height = Math.round(drawable.getIntrinsicHeight() * scale);
        int left = bounds.left + (bounds.width() - width) / 2;
        int top = bounds.top + (bounds.height() - height) / 2;
        drawable.setBounds(left, top, left + width, top + height);
    }
}
