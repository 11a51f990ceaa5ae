/*
 * Predicates that classify a resource entry name or a view class as a themable control: slider
 * track drawables, seek bar and text input views, one settings color-adjust slider and a launcher
 * icon-pack background. The class checks walk the superclass chain comparing names, so subclasses
 * match, the named classes never have to be loaded, and a null class yields false.
 */
package dev.ralrolio.flymemod;

final class ThemeControlResources {
    static boolean sliderTrack(String entry) {
        return "qs_slider_progress_drawable".equals(entry)
                || "mz_seekbar_progress".equals(entry)
                || "mz_seekbar_rectangle_progress".equals(entry);
    }

    static boolean sliderView(Class<?> storedType) {
        for (Class<?> c = storedType; c != null; c = c.getSuperclass()) {
            String name = c.getName();
            if ("android.widget.AbsSeekBar".equals(name)
                    || "com.meizu.common.widget.AbsSeekBar".equals(name)) return true;
        }
        return false;
    }

    static boolean inputView(Class<?> storedType) {
        for (Class<?> c = storedType; c != null; c = c.getSuperclass())
            if ("android.widget.EditText".equals(c.getName())) return true;
        return false;
    }

    static boolean spectralSlider(String targetPkg, Class<?> storedType) {
        // The class walk is skipped entirely outside the settings package.
        if (!"com.android.settings".equals(targetPkg)) return false;
        for (Class<?> c = storedType; c != null; c = c.getSuperclass())
            if ("com.meizu.settings.coloradjust.MzBreakerSeekbar".equals(c.getName())) return true;
        return false;
    }

    static boolean iconStyleBorder(String targetPkg, String entry) {
        return "com.meizu.flyme.launcher".equals(targetPkg)
                && "icon_pack_item_bg".equals(entry);
    }
}
