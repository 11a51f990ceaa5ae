/*
 * Builds a closed Android Path around a rectangle whose two top corners share one radius and whose
 * two bottom corners share another. One Path object is reused, and update rebuilds it only when an
 * input changes. update clamps the radii, picks a smoothing amount for each radius, and then
 * traces the outline clockwise from the left edge. corner draws each corner either as a quarter
 * arc or as two cubic curves, and cubic rotates those curves from top-left coordinates onto the
 * requested corner. Callers always get the same Path instance back.
 */
package dev.ralrolio.flymemod;

import android.graphics.Path;
import android.graphics.RectF;

final class NotificationCornerPath {
  private static final float SMOOTHNESS = 0.2f;
  private static final float CONTROL_1 = (float) (1.0 - Math.tan(Math.toRadians(15.0)));
  private static final float CONTROL_2 =
      (float) (1.0 - Math.sqrt(0.5) * (Math.tan(Math.toRadians(14.0)) + 1.0));
  private static final float CONTROL_3 =
      (float) (1.0 - Math.sqrt(0.5) * (1.0 - Math.tan(Math.toRadians(14.0))));
  static final float DIAGONAL = (float) (1.0 - Math.sqrt(0.5));

  final Path path = new Path();
  private final RectF arc = new RectF();
  /**
   * NaN compares unequal to every float, so the first update never matches the cached inputs and
   * always builds the path.
   */
  private float left = Float.NaN;
  private float top;
  private float right;
  private float bottom;
  private float topRadius;
  private float bottomRadius;

  Path update(
      float newLeft,
      float newTop,
      float newRight,
      float newBottom,
      float newTopRadius,
      float newBottomRadius) {
    // Each radius is clamped to the range from 0 to half the shorter side; an inverted or empty
    // rectangle makes that bound negative, which gives radius 0.
    newTopRadius =
        Math.max(
            0f, Math.min(newTopRadius, Math.min(newRight - newLeft, newBottom - newTop) / 2f));
    newBottomRadius =
        Math.max(
            0f, Math.min(newBottomRadius, Math.min(newRight - newLeft, newBottom - newTop) / 2f));
    if (left == newLeft
        && top == newTop
        && right == newRight
        && bottom == newBottom
        && topRadius == newTopRadius
        && bottomRadius == newBottomRadius) {
      return path;
    }
    left = newLeft;
    top = newTop;
    right = newRight;
    bottom = newBottom;
    topRadius = newTopRadius;
    bottomRadius = newBottomRadius;
    path.reset();
    // The new inputs are cached before this check, so repeated calls with the same empty or
    // inverted rectangle return the reset, empty path without further work.
    if (newRight <= newLeft || newBottom <= newTop) return path;
    float topSmoothness =
        smoothing(newTopRadius, newRight - newLeft, newBottom - newTop);
    float bottomSmoothness =
        smoothing(newBottomRadius, newRight - newLeft, newBottom - newTop);
    // Each straight edge stops radius*(smoothness+1) short of the corner; for example, radius 16
    // with smoothness 0.2 leaves 19.2.
    path.moveTo(newLeft, newTop + newTopRadius * (topSmoothness + 1f));
    corner(newLeft, newTop, newTopRadius, topSmoothness, 0);
    path.lineTo(newRight - newTopRadius * (topSmoothness + 1f), newTop);
    corner(newRight, newTop, newTopRadius, topSmoothness, 1);
    path.lineTo(newRight, newBottom - newBottomRadius * (bottomSmoothness + 1f));
    corner(newRight, newBottom, newBottomRadius, bottomSmoothness, 2);
    path.lineTo(newLeft + newBottomRadius * (bottomSmoothness + 1f), newBottom);
    corner(newLeft, newBottom, newBottomRadius, bottomSmoothness, 3);
    path.close();
    return path;
  }

  static float smoothing(float radius, float width, float height) {
    if (radius <= 0f) {
      return 0f;
    }
    // cap keeps radius*(smoothness+1) at or below half the shorter side, so the edge ends of
    // opposite corners never cross. For example, width 100, height 40 and radius 16 give cap 0.25,
    // so 0.2 is used; radius 20 gives cap 0 and plain arcs.
    float cap = Math.min(width, height) / (2f * radius) - 1f;
    return Math.max(0f, Math.min(SMOOTHNESS, cap));
  }

  // index: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left (clockwise).
  private void corner(float x, float y, float radius, float smoothness, int index) {
    if (radius <= 0f) {
      path.lineTo(x, y);
      return;
    }
    if (smoothness <= 0f) {
      // The arc's square, of side 2*radius, is anchored at the corner point and extends inward.
      // Indices 0 to 3 start at 180, 270, 0 and 90 degrees, and each sweeps 90 degrees clockwise
      // on screen.
      float l = index == 0 || index == 3 ? x : x - radius * 2f;
      float t = index < 2 ? y : y - radius * 2f;
      arc.set(l, t, l + radius * 2f, t + radius * 2f);
      path.arcTo(arc, (index * 90 + 180) % 360, 90f);
      return;
    }
    float a = CONTROL_1 * radius;
    float b = CONTROL_2 * radius;
    float c = CONTROL_3 * radius;
    float d = DIAGONAL * radius;
    float e = (smoothness + 1f) * radius;
    // In top-left coordinates the path arrives at (0, e) on the left edge. The first cubic reaches
    // (d, d) on the corner's diagonal, and the second, mirrored across that diagonal, ends at (e,
    // 0) on the top edge.
    cubic(x, y, index, 0f, a, b, c, d, d);
    cubic(x, y, index, c, b, a, 0f, e, 0f);
  }

  // Control points are given for the top-left corner and rotated onto the requested corner.
  private void cubic(
      float x,
      float y,
      int index,
      float x1,
      float y1,
      float x2,
      float y2,
      float x3,
      float y3) {
    // Index 1 maps an offset (dx, dy) to (-dy, dx), index 2 to (-dx, -dy) and index 3 to (dy,
    // -dx). So the top-left point (0, e) becomes (-e, 0), left of the top-right corner, which
    // matches the clockwise order.
    switch (index) {
      case 0:
        path.cubicTo(x + x1, y + y1, x + x2, y + y2, x + x3, y + y3);
        break;
      case 1:
        path.cubicTo(x - y1, y + x1, x - y2, y + x2, x - y3, y + x3);
        break;
      case 2:
        path.cubicTo(x - x1, y - y1, x - x2, y - y2, x - x3, y - y3);
        break;
      case 3:
        path.cubicTo(x + y1, y - x1, x + y2, y - x2, x + y3, y - x3);
        break;
    }
  }
}
