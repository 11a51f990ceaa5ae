/*
 * Remembers the last rendered contour path with its size and stroke, and reports whether a new
 * path would render the same so a mask can be reused. matches needs API 34 for PathIterator; below
 * that it always reports a miss.
 */
package dev.ralrolio.flymemod;

import android.graphics.Path;
import android.graphics.PathIterator;
import android.os.Build;

final class ContourMaskCache {
    /**
     * Scratch buffers reused for every segment; 8 floats is the most any verb fills here.
     */
    private final float[] before = new float[8];
    private final float[] after = new float[8];
    private Path renderedPath;
    private Path checkedPath;
    private int checkedGeneration;
    private int width;
    private int height;
    private float stroke;

    boolean matches(Path path, int width, int height, float stroke) {
        if (Build.VERSION.SDK_INT < 34 || renderedPath == null
                || this.width != width || this.height != height
                || this.stroke != stroke
                || renderedPath.getFillType() != path.getFillType()) {
            return false;
        }
        // Fast path: the same Path object with an unchanged generation id was already compared or
        // remembered, so the walk is skipped.
        if (checkedPath == path
                && checkedGeneration == path.getGenerationId()) {
            return true;
        }
        PathIterator rendered = renderedPath.getPathIterator();
        PathIterator incoming = path.getPathIterator();
        while (true) {
            int verb = rendered.next(before, 0);
            if (verb != incoming.next(after, 0)) return false;
            int count;
            // count is how many floats each verb fills, the start point included; a conic also
            // carries its weight in slot 6.
            switch (verb) {
                case PathIterator.VERB_MOVE:
                    count = 2;
                    break;
                case PathIterator.VERB_LINE:
                    count = 4;
                    break;
                case PathIterator.VERB_QUAD:
                    count = 6;
                    break;
                case PathIterator.VERB_CONIC:
                    count = 7;
                    break;
                case PathIterator.VERB_CUBIC:
                    count = 8;
                    break;
                case PathIterator.VERB_CLOSE:
                    count = 0;
                    break;
                // Both iterators ended together with every point equal, so this path object is
                // recorded as checked.
                case PathIterator.VERB_DONE:
                    checkedPath = path;
                    checkedGeneration = path.getGenerationId();
                    return true;
                default:
                    return false;
            }
            for (int index = 0; index < count; index++) {
                if (before[index] != after[index]) return false;
            }
        }
    }

    /**
     * The path is copied so later edits by the caller cannot change the reference. The caller's
     * own object is kept only as the identity for the fast path.
     */
    void remember(Path path, int width, int height, float stroke) {
        if (renderedPath == null) {
            renderedPath = new Path(path);
        } else {
            renderedPath.set(path);
        }
        this.width = width;
        this.height = height;
        this.stroke = stroke;
        checkedPath = path;
        checkedGeneration = path.getGenerationId();
    }
}
