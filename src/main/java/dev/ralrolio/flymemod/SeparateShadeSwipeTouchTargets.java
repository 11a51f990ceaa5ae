/*
 * Decides whether a touch point lands on a view that handles horizontal drags itself, such as seek
 * bars, sliders, scroll views, other pagers or notification rows, so that the swipe must not start
 * there. The check walks the view tree depth first and reuses one Rect for every hit test.
 */
package dev.ralrolio.flymemod;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;

final class SeparateShadeSwipeTouchTargets {
    private SeparateShadeSwipeTouchTargets() {
    }

    /**
     * Coordinates are truncated to int and compared with global visible rects, so they must be in
     * screen space.
     */
    static boolean reserved(View root, float x, float y, View tilePager) {
        return root != null
                && root.getVisibility() == View.VISIBLE
                && reserved(root, (int) x, (int) y, tilePager, new Rect());
    }

    private static boolean reserved(View view, int x, int y, View tilePager, Rect bounds) {
        if (view == null
                || view.getVisibility() != View.VISIBLE
                || !view.getGlobalVisibleRect(bounds)
                || !bounds.contains(x, y)) {
            return false;
        }
        String name = view.getClass().getName();
        // If tilePager is null, belongsTo returns false first and the getClass call is never
        // reached.
        boolean pagerInternal = belongsTo(view, tilePager)
                && name.startsWith(tilePager.getClass().getName() + "$");
        // The tile pager and its own nested classes inside it are exempt from the ViewPager match;
        // any other pager reserves the touch.
        if (view instanceof SeekBar
                || name.contains("Slider")
                || name.contains("MediaScrollView")
                || name.contains("ViewPager") && view != tilePager && !pagerInternal
                || name.contains("HorizontalScrollView")
                || name.endsWith("ExpandableNotificationRow")) {
            return true;
        }
        if (view instanceof ViewGroup group) {
            // Children are tested from the last index, the one drawn on top, down to the first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (reserved(group.getChildAt(i), x, y, tilePager, bounds)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when pager is the view itself or any ancestor of it.
     */
    private static boolean belongsTo(View view, View pager) {
        if (pager == null) {
            return false;
        }
        if (view == pager) {
            return true;
        }
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == pager) {
                return true;
            }
        }
        return false;
    }
}
