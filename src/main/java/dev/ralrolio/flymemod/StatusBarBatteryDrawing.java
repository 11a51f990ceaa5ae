/*
 * Draws a battery icon onto a canvas from drawables supplied by StatusBarIconAssets. draw reloads
 * its frame, fill, track and bolt drawables only when the assets object, the style or the
 * inside-percentage mode changes. It then draws the frame or a dimmed track and clips the fill to
 * the charge level. Last, it either erases the percentage digits out of a separate layer or draws
 * a bolt tinted for contrast. The paint and rects are reused on every call, so one instance must
 * not draw concurrently.
 */
package dev.ralrolio.flymemod;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

final class StatusBarBatteryDrawing {
    private static final Typeface BOLD_SANS = Typeface.create("sans-serif", Typeface.BOLD);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PorterDuffXfermode knockout = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private final Rect progressRect = new Rect();
    private final Rect boltRect = new Rect();
    private StatusBarIconAssets source;
    private Drawable frame;
    private Drawable fill;
    private Drawable inactiveFill;
    private Drawable bolt;
    private int lastStyle = -1;
    private boolean lastInside;

    void draw(StatusBarIconAssets assets, Canvas canvas, int style, int width, int height,
              int level, int background, boolean charging, boolean powerSave, boolean showPercent) {
        boolean hyperOs = style == StatusBarIconStyle.HYPER_OS;
        // Only HyperOS with the percentage shown uses the "inside_" frame and fill, along with the
        // second set of progress coordinates below.
        boolean inside = hyperOs && showPercent;
        if (source != assets || lastStyle != style || lastInside != inside) {
            source = assets;
            lastStyle = style;
            lastInside = inside;
            frame = assets.battery(style, inside ? "inside_frame" : "frame");
            fill = assets.battery(style, inside ? "inside_fill" : "fill");
            // Loaded separately under the same name as fill because each load returns its own
            // mutated drawable, so the track's tint and alpha never leak into the fill.
            inactiveFill = assets.battery(style, inside ? "inside_fill" : "fill");
            bolt = assets.battery(style, "charging");
        }
        // Returns before any save, so nothing needs restoring.
        if (frame == null || fill == null || width <= 0 || height <= 0) return;

        boolean vertical = style == StatusBarIconStyle.COLOR_OS_VERTICAL;
        // Percentage digits are knocked out of the drawing, so they need their own layer.
        int layer = (showPercent && !vertical)
            ? canvas.saveLayer(0, 0, width, height, null)
            : canvas.save();
        int fillColor = assets.batteryColor(style, charging, powerSave, level, background);
        // Weighted luminance on 0–255 channels against 128 × 1000. Pure green gives 255 × 587 =
        // 149685, so the bolt is black; pure red gives 76245, so it is white.
        int boltColor = (Color.red(fillColor) * 299 + Color.green(fillColor) * 587
            + Color.blue(fillColor) * 114) >= 128_000 ? Color.BLACK : Color.WHITE;
        frame.setBounds(0, 0, width, height);
        fill.setBounds(0, 0, width, height);
        frame.setTint(background);
        // Only HyperOS draws the frame. Other styles use it just for its bounds as the fill mask.
        if (hyperOs) frame.draw(canvas);
        // Other styles draw the empty track at 40% alpha.
        if (!hyperOs) {
            inactiveFill.setBounds(0, 0, width, height); inactiveFill.setTint(background); inactiveFill.setAlpha(102); inactiveFill.draw(canvas);
        }
        // Alpha is reset each call because the cached fill drawable keeps state between calls.
        fill.setTint(fillColor); fill.setAlpha(0xff);
        Rect mask = frame.getBounds();
        if (hyperOs) {
            // Progress area on a 28 × 20 design grid scaled to the real size. At width 28 the left
            // edge is round(4.954) = 5 normally, or round(2.6) = 3 inside.
            progressRect.left = Math.round(width * (inside ? 2.600f : 4.954f) / 28f);
            progressRect.top = Math.round(height * (inside ? 3.880f : 6.470f) / 20f);
            progressRect.right = Math.round(width * (inside ? 25.594f : 21.515f) / 28f);
            progressRect.bottom = Math.round(height * (inside ? 16.120f : 13.531f) / 20f);
            mask = progressRect;
        }
        // Level 150 clamps to 1 and -5 clamps to 0.
        float progress = Math.max(0, Math.min(1, level / 100f));
        // The clip is undone before the text or bolt is drawn, so those are not cut to the charge
        // level.
        int save = canvas.save();
        clipProgress(canvas, vertical, mask, progress);
        fill.draw(canvas);
        canvas.restoreToCount(save);

        if (showPercent && !vertical) {
            String text = Integer.toString(Math.max(0, Math.min(100, level)));
            paint.setColor(background);
            paint.setTypeface(BOLD_SANS);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(hyperOs ? height * 9.599976f / 20f : height * 0.75f);
            float textWidth = paint.measureText(text);
            // Shrinks the text to 77% of the width. With width 40 and text measuring 36, the size
            // is scaled by 30.8 / 36.
            if (textWidth > width * 0.77f) paint.setTextSize(paint.getTextSize() * width * 0.77f / textWidth);
            float x = width * (hyperOs ? 0.4760715f : 0.477f);
            // ascent is negative, so this centers the ascent-to-descent box vertically.
            float y = (height - paint.ascent() - paint.descent()) / 2f;
            // CLEAR mode erases the glyph pixels in the saved layer. That is why the layer above
            // is created under exactly this condition.
            paint.setColor(Color.BLACK); paint.setXfermode(knockout);
            try { canvas.drawText(text, x, y, paint); } finally { paint.setXfermode(null); }
        } else if (charging && bolt != null) {
            int length = hyperOs ? width : Math.round(width * (vertical ? 0.60f : 0.30f));
            int size = hyperOs ? height : Math.round(height * 0.80f);
            boltRect.left = (width - length) / 2; boltRect.top = (height - size) / 2;
            boltRect.right = (width + length) / 2; boltRect.bottom = (height + size) / 2;
            StatusBarIconAssets.fit(bolt, boltRect);
            bolt.setTint(boltColor); bolt.draw(canvas);
        }
        // Restores to the layer or save taken above, which also drops anything saved after it.
        canvas.restoreToCount(layer);
    }

    /**
     * Horizontal styles clip from the left edge by progress. Vertical fills upward from 14/16 of
     * the mask height toward a top of 2.33/16, or 1.33/16 when full. With mask top 0 and height 16
     * at progress 0.5, the clip runs from 8.165 to 14.
     */
    private static void clipProgress(Canvas canvas, boolean vertical, Rect mask, float progress) {
        if (vertical) {
            float top = mask.top + mask.height() * (progress >= 1f ? 1.33f : 2.33f) / 16f;
            float bottom = mask.top + mask.height() * 14f / 16f;
            float level = bottom - (bottom - top) * progress;
            canvas.clipRect(mask.left, level, mask.right, bottom);
        } else canvas.clipRect(mask.left, mask.top, mask.left + mask.width() * progress, mask.bottom);
    }
}
