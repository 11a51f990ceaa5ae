/*
 * Writes view alpha and scale only when they differ, so unchanged values cause no redundant
 * invalidation.
 */
package dev.ralrolio.flymemod;

import android.view.View;

/** View property writes that skip unchanged values. */
final class ShadeViewProperties {
    /** Sets alpha only when it differs. */
    static void alpha(View view, float value) {
        if (view.getAlpha() != value) view.setAlpha(value);
    }

    /** Resets the view to unit scale, skipping redundant writes. */
    static void unitScale(View view) {
        // A null view is ignored here, unlike in alpha.
        if (view == null) return;
        if (view.getScaleX() != 1f) view.setScaleX(1f);
        if (view.getScaleY() != 1f) view.setScaleY(1f);
    }

    private ShadeViewProperties() {}
}
