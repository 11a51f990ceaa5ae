/*
 * Presents a live replacement icon as a subclass of the fallback's public type, so callers that
 * check for BitmapDrawable or AdaptiveIconDrawable still accept it. wrap picks the wrapper by the
 * fallback's type. BitmapIcon holds a bitmap copy made by pixels and retakes it each time the live
 * icon invalidates. AdaptiveIcon draws the live icon directly and reports its size.
 */
package dev.ralrolio.flymemod;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.Callback;
import android.graphics.drawable.DrawableWrapper;

// Presents a live icon as a subclass of the original's public drawable type.
final class SystemIconPackApiDrawable {
    /**
     * Any other fallback type is returned as is, so the live source is dropped and no later update
     * reaches the caller.
     */
    static Drawable wrap(Resources resources, Drawable fallback, Drawable source) {
        if (fallback instanceof BitmapDrawable) {
            return new BitmapIcon(resources, source);
        }
        if (fallback instanceof AdaptiveIconDrawable) {
            return new AdaptiveIcon(source);
        }
        return fallback;
    }

    private static Bitmap pixels(Drawable source) {
        Drawable target = source;
        // Unwraps nested DrawableWrapper layers so a wrapper whose innermost drawable is a bitmap
        // hands over that bitmap without redrawing; a wrapper with no inner drawable stops the
        // walk.
        while (target instanceof DrawableWrapper wrapper && wrapper.getDrawable() != null) {
            target = wrapper.getDrawable();
        }
        if (target instanceof BitmapDrawable bitmap) {
            return bitmap.getBitmap();
        }

        // Otherwise the source is rendered at its intrinsic size; a size of 0 or -1 becomes 1 so
        // createBitmap gets valid dimensions.
        int width = Math.max(1, source.getIntrinsicWidth());
        int height = Math.max(1, source.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Rect bounds = new Rect(source.getBounds());
        // Bounds are restored in finally so the source keeps its caller's layout even if draw
        // throws.
        try {
            source.setBounds(0, 0, width, height);
            source.draw(new Canvas(bitmap));
        } finally {
            source.setBounds(bounds);
        }
        return bitmap;
    }

    // Bitmap snapshot of the live icon, taken again whenever the live icon
    // invalidates itself.
    private static final class BitmapIcon extends BitmapDrawable implements Callback {
        private final Drawable live;
        // True while a copy is being taken, so the live icon's own invalidations from that pass
        // are not followed into another copy.
        private boolean copying;

        BitmapIcon(Resources resources, Drawable live) {
            super(resources, pixels(live));
            this.live = live;
            // Becoming the live icon's callback is what routes its invalidations and scheduling
            // into this wrapper.
            live.setCallback(this);
        }

        @Override
        public void invalidateDrawable(Drawable source) {
            // Retakes the copy before invalidating itself so the next draw shows the live icon's
            // current look.
            if (copying) {
                return;
            }
            copying = true;
            try {
                setBitmap(pixels(live));
            } finally {
                copying = false;
            }
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable source, Runnable task, long due) {
            scheduleSelf(task, due);
        }

        @Override
        public void unscheduleDrawable(Drawable source, Runnable task) {
            unscheduleSelf(task);
        }
    }

    // Adaptive icon type whose drawing and size come from the live icon.
    private static final class AdaptiveIcon extends AdaptiveIconDrawable {
        private final Drawable live;

        AdaptiveIcon(Drawable live) {
            super(null, live);
            this.live = live;
        }

        @Override
        public void draw(Canvas canvas) {
            live.setBounds(getBounds());
            live.draw(canvas);
        }

        @Override
        public int getIntrinsicWidth() {
            // live is null only for calls made during the superclass constructor, before the field
            // is assigned, so those use the superclass size.
            return live == null ? super.getIntrinsicWidth() : live.getIntrinsicWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return live == null ? super.getIntrinsicHeight() : live.getIntrinsicHeight();
        }
    }
}
