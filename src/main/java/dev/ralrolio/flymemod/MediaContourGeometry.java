/*
 * Computes the region of a view that is actually visible on screen as a path, for drawing a
 * contour that follows the real clipping. update() starts from a rounded rect of the view's size,
 * narrows it by the view's outline, clip bounds, the canvas clip and TransitionLayout bounds, then
 * walks up through every ancestor View. At each ancestor it maps that ancestor's clips
 * (notification row clip paths, clip bounds, clipChildren and clipToPadding, media container clip,
 * outline and stack rounded clip) back into the view's coordinates. Axis-aligned rectangles
 * collect in rectClip and are applied at the end, while shapes are intersected into path directly.
 * The outputs path, visible and local, together with all scratch objects, are reused on every
 * call, so results hold only until the next update() and calls must not overlap.
 */
package dev.ralrolio.flymemod;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class MediaContourGeometry {
    /**
     * Outputs of update(): path is translated so its origin is visible's top-left, visible is in
     * the view's coordinates, and local is the same size placed at 0,0.
     */
    final Path path = new Path();
    final Rect visible = new Rect();
    final Rect local = new Rect();

    private final Class<?> notificationOutline;
    private final Method needsClip;
    private final Method childClip;
    private final Method rowClip;
    private final Class<?> transition;
    private final Field transitionBounds;
    private final Class<?> stack;
    private final Field stackClipping;
    private final Field stackPath;
    private final Field outlinePath;
    /**
     * Scratch path shared by readOutline, intersectMappedRect and update, so its contents are only
     * valid until the next of those calls.
     */
    private final Path clip = new Path();
    private final Path mapped = new Path();
    private final Rect rect = new Rect();
    private final RectF bounds = new RectF();
    /**
     * Collects rectangular clips in view coordinates. It is applied to path only at the end, and
     * only if it cuts inside the view.
     */
    private final RectF rectClip = new RectF();
    private final RectF mappedRect = new RectF();
    private final Outline outline = new Outline();
    /**
     * toAncestor maps view coordinates into the current ancestor's coordinates, and inverse maps
     * back. Both accumulate during the ancestor walk.
     */
    private final Matrix toAncestor = new Matrix();
    private final Matrix inverse = new Matrix();
    private final Class<?> mediaContainer;
    private final Field mediaClipPath;
    private final Field mediaClipHeight;
    private final Field mediaCorner;

    MediaContourGeometry(ClassLoader loader) throws ReflectiveOperationException {
        notificationOutline = loader.loadClass(
                "com.android.systemui.statusbar.notification.row.ExpandableOutlineView");
        needsClip = notificationOutline.getMethod("childNeedsClipping", View.class);
        childClip = notificationOutline.getMethod("getCustomClipPath", View.class);
        rowClip = notificationOutline.getMethod("getClipPath", boolean.class);
        transition = loader.loadClass("com.android.systemui.util.animation.TransitionLayout");
        transitionBounds = transition.getField("boundsRect");
        stack = loader.loadClass(
                "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout");
        stackClipping = stack.getField("mShouldUseRoundedRectClipping");
        stackPath = stack.getField("mRoundedClipPath");
        outlinePath = Outline.class.getField("mPath");
        mediaContainer = loader.loadClass(
                "com.android.systemui.statusbar.notification.stack.MediaContainerView");
        mediaClipPath = mediaContainer.getField("clipPath");
        mediaClipHeight = mediaContainer.getField("clipHeight");
        mediaCorner = mediaContainer.getField("cornerRadius");
    }

    /**
     * Returns true when a non-empty visible region was found. On every false result, all three
     * outputs are emptied.
     */
    boolean update(View view, Canvas canvas, float radius)
            throws ReflectiveOperationException {
        int vw = view.getWidth();
        int vh = view.getHeight();
        if (vw <= 0 || vh <= 0) {
            return empty();
        }

        path.reset();
        path.addRoundRect(0F, 0F, vw, vh, radius, radius, Path.Direction.CW);
        // An outline with a non-zero radius replaces the rounded rect built from the radius
        // argument entirely. Otherwise the two are intersected.
        if (readOutline(view)) {
            if (outline.getRadius() != 0F) {
                path.set(clip);
            } else {
                path.op(clip, Path.Op.INTERSECT);
            }
        }
        rectClip.set(0F, 0F, vw, vh);
        toAncestor.reset();
        inverse.reset();

        if (view.getClipBounds(rect)) {
            intersectLocalRect(rect.left, rect.top, rect.right, rect.bottom);
        }
        // False means the canvas clip is empty, so nothing of the view can be visible.
        if (!canvas.getClipBounds(rect)) {
            return empty();
        }
        intersectLocalRect(rect.left, rect.top, rect.right, rect.bottom);
        if (transition.isInstance(view)) {
            Rect bounds = (Rect) transitionBounds.get(view);
            intersectLocalRect(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        if (rectClip.isEmpty()) {
            return empty();
        }

        // Walk up the hierarchy, mapping each ancestor's clipping back into the view's coordinates.
        View child = view;
        while (true) {
            android.view.ViewParent parent = child.getParent();
            if (!(parent instanceof View)) {
                break;
            }
            View ancestor = (View) parent;
            // This adds the child-to-parent step after what has been accumulated so far. For
            // example, a child with identity matrix at left 10, top 20 inside an ancestor scrolled
            // by 5 vertically maps its (0,0) to (10,15).
            toAncestor.postConcat(child.getMatrix());
            toAncestor.postTranslate(child.getLeft() - ancestor.getScrollX(),
                    child.getTop() - ancestor.getScrollY());
            // A transform that cannot be inverted, such as a zero scale, is treated as nothing
            // visible.
            if (!toAncestor.invert(inverse)) {
                return empty();
            }

            // The row is asked whether it clips this child. Its custom clip path for the child is
            // preferred, with the row's own clip path as fallback.
            if (notificationOutline.isInstance(ancestor)
                    && Boolean.TRUE.equals(needsClip.invoke(ancestor, child))) {
                Path nativeClip = (Path) childClip.invoke(ancestor, child);
                if (nativeClip == null) {
                    nativeClip = (Path) rowClip.invoke(ancestor, false);
                }
                if (nativeClip != null) {
                    intersect(nativeClip);
                }
            }
            if (ancestor.getClipBounds(rect)) {
                intersectMappedRect(rect.left, rect.top, rect.right, rect.bottom);
            }
            if (ancestor instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) ancestor;
                if (group.getClipChildren()) {
                    intersectMappedRect(0, 0, ancestor.getWidth(), ancestor.getHeight());
                }
                // Padding clipping is skipped when all paddings are 0, because it would then equal
                // the clipChildren bounds already applied.
                if (group.getClipToPadding() && (ancestor.getPaddingLeft() != 0
                        || ancestor.getPaddingTop() != 0
                        || ancestor.getPaddingRight() != 0
                        || ancestor.getPaddingBottom() != 0)) {
                    intersectMappedRect(ancestor.getPaddingLeft(), ancestor.getPaddingTop(),
                            ancestor.getWidth() - ancestor.getPaddingRight(),
                            ancestor.getHeight() - ancestor.getPaddingBottom());
                }
            }
            if (transition.isInstance(ancestor)) {
                Rect bounds = (Rect) transitionBounds.get(ancestor);
                intersectMappedRect(bounds.left, bounds.top, bounds.right, bounds.bottom);
            }
            // A non-empty clipPath on the container is used as is. Otherwise the clip is rebuilt
            // as a rounded rect of the container's width and clipHeight using its cornerRadius.
            if (mediaContainer.isInstance(ancestor)) {
                Path nativeMediaClip = (Path) mediaClipPath.get(ancestor);
                if (nativeMediaClip != null && !nativeMediaClip.isEmpty()) {
                    intersect(nativeMediaClip);
                } else {
                    clip.reset();
                    float corner = mediaCorner.getFloat(ancestor);
                    clip.addRoundRect(0F, 0F, ancestor.getWidth(),
                            mediaClipHeight.getInt(ancestor), corner, corner,
                            Path.Direction.CW);
                    intersect(clip);
                }
            }
            if (ancestor.getClipToOutline() && readOutline(ancestor)) {
                intersect(clip);
            }
            if (stack.isInstance(ancestor) && stackClipping.getBoolean(ancestor)) {
                intersect((Path) stackPath.get(ancestor));
            }
            // Returns as soon as either accumulator is empty, since later ancestors can only
            // shrink it further.
            if (rectClip.isEmpty() || path.isEmpty()) {
                return empty();
            }
            child = ancestor;
        }

        if (rectClip.left > 0F || rectClip.top > 0F || rectClip.right < vw
                || rectClip.bottom < vh) {
            clip.reset();
            clip.addRect(rectClip, Path.Direction.CW);
            path.op(clip, Path.Op.INTERSECT);
        }
        // The visible rect is rounded inward. For example, bounds (2.3,0,99.6,40) give visible
        // (3,0,99,40), and the path is then cut to that rect because it shrank.
        path.computeBounds(bounds, true);
        visible.set((int) Math.ceil(bounds.left), (int) Math.ceil(bounds.top),
                (int) Math.floor(bounds.right), (int) Math.floor(bounds.bottom));
        if (visible.isEmpty()) {
            return empty();
        }
        if (visible.left > bounds.left || visible.top > bounds.top
                || visible.right < bounds.right || visible.bottom < bounds.bottom) {
            clip.reset();
            clip.addRect(visible.left, visible.top, visible.right, visible.bottom,
                    Path.Direction.CW);
            path.op(clip, Path.Op.INTERSECT);
        }
        path.offset(-visible.left, -visible.top);
        local.set(0, 0, visible.width(), visible.height());
        return path.isEmpty() ? empty() : true;
    }

    /**
     * Resets clip first, so a false result leaves it empty. Rect outlines become rounded rects
     * with negative radii clamped to 0. Path outlines are read from Outline's mPath field. Any
     * other outline yields false.
     */
    private boolean readOutline(View view) throws IllegalAccessException {
        clip.reset();
        ViewOutlineProvider provider = view.getOutlineProvider();
        if (provider == null) {
            return false;
        }
        outline.setEmpty();
        provider.getOutline(view, outline);
        if (outline.getRect(rect)) {
            float radius = Math.max(0F, outline.getRadius());
            clip.addRoundRect(rect.left, rect.top, rect.right, rect.bottom,
                    radius, radius, Path.Direction.CW);
            return true;
        }
        Object value = outlinePath.get(outline);
        if (value instanceof Path && !((Path) value).isEmpty()) {
            clip.set((Path) value);
            return true;
        }
        return false;
    }

    /**
     * RectF.intersect leaves the rect unchanged when there is no overlap, so the emptiness has to
     * be recorded explicitly.
     */
    private void intersectLocalRect(float left, float top, float right,
            float bottom) {
        if (!rectClip.intersect(left, top, right, bottom)) {
            rectClip.setEmpty();
        }
    }

    /**
     * Maps an ancestor-space rect into view space. While inverse keeps rectangles axis-aligned,
     * the mapped rect joins rectClip. Under rotation or skew it goes through path intersection
     * instead, which overwrites clip.
     */
    private void intersectMappedRect(float left, float top, float right,
            float bottom) {
        if (inverse.rectStaysRect()) {
            mappedRect.set(left, top, right, bottom);
            inverse.mapRect(mappedRect);
            if (!rectClip.intersect(mappedRect)) {
                rectClip.setEmpty();
            }
        } else {
            clip.reset();
            clip.addRect(left, top, right, bottom, Path.Direction.CW);
            intersect(clip);
        }
    }

    /**
     * Uses the current inverse, so it must run only after the matrices are updated for the
     * ancestor whose path is passed.
     */
    private void intersect(Path nativePath) {
        mapped.set(nativePath);
        mapped.transform(inverse);
        path.op(mapped, Path.Op.INTERSECT);
    }

    /**
     * Clears all outputs so a false result never leaves stale geometry from an earlier call.
     */
    private boolean empty() {
        path.reset();
        visible.setEmpty();
        local.setEmpty();
        return false;
    }
}
