/*
 * Lowers the alpha of tile subtitle colors, and of grayish icon colors in inactive or unavailable
 * states, by a percentage setting. Callers pass each color through subtitle or icon, which also
 * remember the owning view in weak sets. refresh later asks every remembered view to recompute its
 * colors, so a changed setting reaches tiles already on screen.
 */
package dev.ralrolio.flymemod;

import android.service.quicksettings.Tile;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/** Adjusts the alpha of tile subtitles and of neutral icons in inactive and unavailable states. */
final class TileForegroundBrightness {
    private final BooleanSupplier enabled;
    private final IntSupplier percentage;
    private final BooleanSupplier splitNetwork;
    private final BiConsumer<String, Throwable> log;
    private final Class<?> tile;
    private final Method square;
    /**
     * Weak-keyed sets remember views without keeping them alive once the host drops them.
     */
    private final Set<View> tiles = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> icons = Collections.newSetFromMap(new WeakHashMap<>());

    TileForegroundBrightness(ClassLoader loader, BooleanSupplier enabled, IntSupplier percentage, BooleanSupplier splitNetwork, BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        this.enabled = enabled;
        this.percentage = percentage;
        this.splitNetwork = splitNetwork;
        this.log = log;
        tile = loader.loadClass("com.android.systemui.qs.tileimpl.QSTileViewImpl");
        square = tile.getMethod("isSquareTile");
    }

    /**
     * The owner is recorded even while disabled, so refresh can still reach it after the setting
     * is enabled.
     */
    int subtitle(View owner, int color) throws ReflectiveOperationException {
        tiles.add(owner);
        if (!enabled.getAsBoolean()) return color;
        // Standard tile views qualify only when not square; any other view qualifies only when
        // splitNetwork is on and its class name matches exactly.
        boolean target = tile.isInstance(owner) ? !(boolean) square.invoke(owner)
                : splitNetwork.getAsBoolean() && owner.getClass().getName().equals(
                        "com.flyme.systemui.qs.tileimpl.ConnectivityQSTileViewImpl");
        return target ? withBrightness(color, percentage.getAsInt()) : color;
    }

    /**
     * Only neutral colors in inactive or unavailable states change; colored icons and active
     * states pass through.
     */
    int icon(View owner, int state, int color) {
        icons.add(owner);
        return !enabled.getAsBoolean() || (state != Tile.STATE_INACTIVE && state != Tile.STATE_UNAVAILABLE) || !isGray(color)
                ? color : withBrightness(color, percentage.getAsInt());
    }

    /**
     * Keeps the RGB bits and replaces alpha; fully transparent colors come back unchanged.
     */
    static int withBrightness(int color, int percentage) {
        int alpha = color >>> 24;
        if (alpha == 0) return color;
        // Example: if the mapped value is 60, round(60 * 255 / 100) = 153 becomes the new alpha.
        return (color & 0x00ffffff) | (Math.round(ModuleSettings.tileForegroundBrightness(percentage) * 255f / 100f) << 24);
    }

    /**
     * Alpha is ignored; 0xFF808890 has a channel spread of 144 - 128 = 16 and counts as gray.
     */
    private static boolean isGray(int color) {
        int red = (color >> 16) & 255, green = (color >> 8) & 255, blue = color & 255;
        return Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue)) <= 16;
    }

    /** Re-applies colors on every tracked live view. */
    void refresh() {
        refresh(tiles, "updateResources");
        refresh(icons, "setIconForUiModelChange");
    }

    private void refresh(Set<View> views, String method) {
        // Iterating a copy holds strong references for the loop and keeps it intact if the weak
        // set changes meanwhile.
        for (var view : new ArrayList<>(views)) {
            try {
                view.getClass().getMethod(method).invoke(view);
            } catch (ReflectiveOperationException | RuntimeException error) {
                log.accept("Cannot refresh tile foreground brightness", error);
            }
        }
    }
}
