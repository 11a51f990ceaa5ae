/*
 * Recolors static icons by drawing them into a bitmap and passing each pixel through
 * ThemeColorPalette, then caches the result for each drawable constant state and color.
 */
package dev.ralrolio.flymemod;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

final class SettingsBlueIcon {
    private final Map<Drawable.ConstantState, Map<Integer, Bitmap>> cache =
            new WeakHashMap<>();

    synchronized Drawable map(Drawable original, Resources resources,
            int color, ThemeColorPalette palette) {
        Drawable.ConstantState state = original.getConstantState();
        // Icons without a constant state, animatable ones, and those with a side of 0 or above 512
        // are returned unchanged.
        if (state == null || original instanceof Animatable) return original;
        int width = original.getIntrinsicWidth(), height = original.getIntrinsicHeight();
        if (width <= 0 || height <= 0 || width > 512 || height > 512) return original;
        // Weak keys let an entry go once its constant state is unreachable; the method is
        // synchronized because the maps are not.
        Map<Integer, Bitmap> colors = cache.computeIfAbsent(state, key -> new HashMap<>());
        Bitmap mapped = colors.get(color);
        if (mapped == null) {
            Drawable copy = state.newDrawable(resources).mutate();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            copy.setBounds(0, 0, width, height);
            copy.draw(new Canvas(bitmap));
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            boolean changed = false;
            for (int i = 0; i < pixels.length; i++) {
                int next = palette.replaceResource(pixels[i], true);
                changed |= next != pixels[i];
                pixels[i] = next;
            }
            // If no pixel changed, nothing is cached, so the same icon is drawn and scanned again
            // on every call.
            if (!changed) {
                bitmap.recycle();
                return original;
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            mapped = bitmap;
            // Only the latest color is kept per state, so switching colors drops the previous
            // bitmap.
            colors.clear();
            colors.put(color, mapped);
        }
        // Each call wraps the shared cached bitmap in a new BitmapDrawable.
        return new BitmapDrawable(resources, mapped);
    }
}
