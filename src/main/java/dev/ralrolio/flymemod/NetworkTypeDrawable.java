/*
 * Renders a short text label as a drawable. update() stores text, typeface, size and width cap,
 * measures the text and records the result as the intrinsic size. draw() scales that box evenly to
 * fit the bounds and centres it. Colour comes from the tint list resolved against the drawable
 * state and is then multiplied by the drawable's own alpha.
 */
package dev.ralrolio.flymemod;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/** Draws a network type label as bold text, squeezed to a maximum width and scaled to fit its bounds. */
final class NetworkTypeDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Typeface face;
    private String text = "";
    private float size;
    /**
     * width and height stay at least 1, so the scale divisions in draw never divide by zero.
     */
    private int width = 1;
    private int height = 1;
    /**
     * A cap of 0 or below means no width limit.
     */
    private int limit;
    private int alpha = 255;
    private ColorStateList tint = ColorStateList.valueOf(Color.WHITE);

    NetworkTypeDrawable() { paint.setFakeBoldText(true); }

    boolean update(String value, Typeface typeface, float sizePx, int maxWidthPx) {
        // Returns false and skips measuring when nothing changed; typefaces are compared by
        // identity.
        if (text.equals(value) && face == typeface && size == sizePx && limit == maxWidthPx) return false;
        text = value; face = typeface; size = sizePx; limit = maxWidthPx;
        paint.setTypeface(typeface);
        paint.setTextSize(sizePx);
        // Reset before measuring so an earlier squeeze does not skew the width: text measuring 40
        // px with a 30 px cap gets scaleX 0.75 and width 30.
        paint.setTextScaleX(1f);
        float measured = paint.measureText(text);
        if (measured > maxWidthPx && maxWidthPx > 0) paint.setTextScaleX(maxWidthPx / measured);
        width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        // Height spans the font's ascent to descent rather than the glyph bounds, so all labels
        // share a height at one size.
        height = Math.max(1, (int) Math.ceil(paint.descent() - paint.ascent()));
        invalidateSelf(); return true;
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty() || text.isEmpty()) return;
        paint.setColor(tint.getColorForState(getState(), tint.getDefaultColor()));
        // For example, an opaque tint with drawable alpha 128 paints at alpha 128.
        paint.setAlpha(Color.alpha(paint.getColor()) * alpha / 255);
        // Even scale that fits both sides: bounds 60x20 with intrinsic size 30x15 gives min(2,
        // 1.33) = 1.33, and the extra width is split on both sides.
        float scale = Math.min(b.width() / (float) width, b.height() / (float) height);
        int save = canvas.save();
        try {
            canvas.translate(b.left + (b.width() - width * scale) / 2f,
                    b.top + (b.height() - height * scale) / 2f);
            canvas.scale(scale, scale);
            // The baseline sits at minus the ascent, so the top of the text box lands at y = 0
            // before scaling.
            canvas.drawText(text, 0, -paint.ascent(), paint);
        } finally { canvas.restoreToCount(save); }
    }

    @Override public int getIntrinsicWidth() { return width; }
    @Override public int getIntrinsicHeight() { return height; }
    @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
    @Override public int getAlpha() { return alpha; }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public void setTintList(ColorStateList list) { tint = list == null ? ColorStateList.valueOf(Color.WHITE) : list; invalidateSelf(); }
    @Override public boolean isStateful() { return tint.isStateful(); }
    /**
     * Always redraws and reports a change, since the tint may depend on the new state.
     */
    @Override protected boolean onStateChange(int[] state) { invalidateSelf(); return true; }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
