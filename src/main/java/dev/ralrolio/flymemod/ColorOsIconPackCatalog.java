/*
 * Icon pack helpers for the system icon pack cache: the resource name an appfilter entry names,
 * and an icon rendered to a square bitmap.
 */
package dev.ralrolio.flymemod;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

final class ColorOsIconPackCatalog {
    private ColorOsIconPackCatalog() {
    }

    /** The drawable scaled to fill a size x size ARGB bitmap. */
    static Bitmap render(Drawable drawable, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * "@drawable/ic_x", "ic_x.png" and " ic_x " all give "ic_x"; null when nothing usable as a
     * resource name is left.
     */
    static String resourceName(String drawable) {
        String name = drawable.trim();
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.indexOf('.');
        if (dot >= 0) name = name.substring(0, dot);
        return name.matches("[A-Za-z_][A-Za-z0-9_]*") ? name : null;
    }
}
