/*
 * Shows a bottom-anchored vertical fill whose height follows the drawable level, with only its top
 * corners rounded.
 */
package dev.ralrolio.flymemod;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

final class RoundedSliderProgress extends ClipDrawable {
    private final float radius;
    private final Path path = new Path();
    private final float[] radii = new float[8];

    RoundedSliderProgress(Drawable drawable, float radius) {
        // Gravity BOTTOM with VERTICAL orientation makes the shown part grow up from the bottom
        // edge.
        super(drawable, Gravity.BOTTOM, VERTICAL);
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int level = Math.max(0, Math.min(10000, getLevel()));
        // Example: bounds 200 tall at level 2500 give 200 - 200*7500/10000 = 50 px shown. The
        // level is clamped to 0..10000 first.
        int height = bounds.height() - bounds.height() * (10000 - level) / 10000;
        if (height <= 0 || bounds.width() <= 0) return;
        // The radius is capped at half the width and half the shown height, so a short fill still
        // gets a valid rounded shape.
        float r = Math.min(radius, Math.min(bounds.width() / 2f, height / 2f));
        // Only the first four entries, the top-left and top-right corners, are set; the bottom
        // corners keep 0 and stay square.
        radii[0] = radii[1] = radii[2] = radii[3] = r;
        path.reset();
        path.addRoundRect(bounds.left, bounds.bottom - height, bounds.right, bounds.bottom,
                radii, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(path);
        // The wrapped drawable is drawn through the rounded clip, not ClipDrawable's own
        // rectangular cut.
        super.draw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    public ConstantState getConstantState() {
        // No constant state is offered, so this drawable cannot be recreated or shared through
        // one.
        return null;
    }
}
