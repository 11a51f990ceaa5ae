/*
 * Reaches the hidden View.getViewRootImpl and ViewRootImpl.createBackgroundBlurDrawable by
 * reflection, caching each Method in static volatile fields shared by all instances. The drawable
 * starts with a fixed radius, a transparent color and zero alpha. It becomes the background of a
 * non-interactive full-size child added at index 0, so it draws beneath the shade's other
 * children. alpha then fades it and close detaches it.
 */
package dev.ralrolio.flymemod;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

// Places a background blur drawable, created by the window's ViewRootImpl, behind the separate
// shade content and drives its alpha.
final class SeparateShadeFixedBlur {
    final ViewGroup root;
    final int radius;
    private final View view;
    private final Drawable drawable;
    private int alpha;

    private static volatile Method mGetViewRoot;
    private static volatile Method mCreateBlur;
    private static volatile Method mSetBlurRadius;
    private static volatile Method mSetColor;
    /**
     * parent must be a ViewGroup attached to a window, or the cast or the detached check fails. A
     * negative radius becomes 0.
     */
    SeparateShadeFixedBlur(View parent, int fixedRadius) throws ReflectiveOperationException {
        root = (ViewGroup) parent; alpha = 0; radius = Math.max(0, fixedRadius);
        Method getViewRoot = mGetViewRoot;
        if (getViewRoot == null) {
            getViewRoot = View.class.getDeclaredMethod("getViewRootImpl");
            getViewRoot.setAccessible(true);
            mGetViewRoot = getViewRoot;
        }
        Object viewRoot = getViewRoot.invoke(parent);
        if (viewRoot == null) throw new IllegalStateException("Separate shade window is detached");
        Method createBlur = mCreateBlur;
        if (createBlur == null) {
            createBlur = viewRoot.getClass().getDeclaredMethod("createBackgroundBlurDrawable");
            createBlur.setAccessible(true);
            mCreateBlur = createBlur;
        }
        drawable = (Drawable) createBlur.invoke(viewRoot);
        if (drawable == null) throw new IllegalStateException("Cannot create separate shade blur region");
        Method setBlurRadius = mSetBlurRadius, setColor = mSetColor;
        // Concurrent first calls only repeat the lookup, since each stores the same Method.
        if (setBlurRadius == null || setColor == null) {
            setBlurRadius = drawable.getClass().getMethod("setBlurRadius", int.class);
            setColor = drawable.getClass().getMethod("setColor", int.class);
            mSetBlurRadius = setBlurRadius;
            mSetColor = setColor;
        }
        // The drawable's concrete class is only known at runtime, so these setters are looked up on it.
        setBlurRadius.invoke(drawable, radius);
        setColor.invoke(drawable, Color.TRANSPARENT);
        drawable.setAlpha(0);
        view = new View(parent.getContext());
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setClickable(false);
        view.setFocusable(false);
        view.setBackground(drawable);
        root.addView(view, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Gives the child the parent's current size at once, without waiting for the next layout
        // pass.
        view.layout(0, 0, parent.getWidth(), parent.getHeight());
    }

    void alpha(float fraction) {
        // Clamps to 0..1 and scales to 0..255, e.g. 0.5 gives 127.5, which rounds to 128. setAlpha
        // is called only when the value changes.
        int next = Math.round(Math.max(0f, Math.min(1f, fraction)) * 255);
        if (alpha != next) { alpha = next; drawable.setAlpha(next); }
    }

    void close() {
        drawable.setAlpha(0);
        drawable.setVisible(false, false);
        view.setBackground(null);
        // Removes the child only if it is still attached to root.
        if (view.getParent() == root) root.removeView(view);
    }
}
