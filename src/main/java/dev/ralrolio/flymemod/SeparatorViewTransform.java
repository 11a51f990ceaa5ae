/*
 * Maps a rectangle from source's coordinate space into target's and returns the product of the
 * alphas of source and its parents below their nearest shared ancestor, or -1 when they share
 * none.
 */
package dev.ralrolio.flymemod;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

final class SeparatorViewTransform {
    static float map(View source, View target, RectF pixels, Matrix matrix) {
        View ancestor = commonAncestor(source, target);
        if (ancestor == null) return -1f;
        float opacity = 1f;
        // Multiplies the alphas up to but not including the shared ancestor; parent() never yields
        // null before reaching it, since the ancestor lies on this chain.
        for (View view = source; view != ancestor; view = parent(view)) opacity *= view.getAlpha();
        // Source's global matrix and target's inverse already hold every layout position and
        // scroll on both chains, so the rect is mapped by them alone.
        matrix.reset();
        source.transformMatrixToGlobal(matrix);
        target.transformMatrixToLocal(matrix);
        matrix.mapRect(pixels);
        return opacity;
    }

    private static View parent(View view) {
        ViewParent parent = view.getParent();
        return parent instanceof View result ? result : null;
    }

    private static View commonAncestor(View source, View target) {
        // Every ancestor of target is checked for each ancestor of source, so the first hit is the
        // one nearest to source.
        for (View a = source; a != null; a = parent(a)) {
            for (View b = target; b != null; b = parent(b)) if (a == b) return a;
        }
        return null;
    }
}
