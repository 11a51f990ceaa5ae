/*
 * Replaces the drawing of two navigation-bar views with a rounded bar of a configured width. Each
 * onDraw hook records its view, passes the view's context to the settings consumer, and then
 * either defers to the original method or draws its own bar and skips the original. refresh
 * redraws every recorded view after the width or enabled state changes.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

final class GestureBarWidthHooks {
    private static final String MBACK =
            "com.flyme.systemui.navigationbar.MBackButtonView";
    private static final String HANDLE =
            "com.android.systemui.navigationbar.gestural.NavigationHandle";

    private final BooleanSupplier enabled;
    private final IntSupplier widthDp;
    private final Consumer<Context> settings;
    private final Field mbackRadius;
    private final Field mbackPaint;
    private final Field handleRadius;
    private final Field handlePaint;
    private final Field bottom;
    private final Field progress;
    private final Field shrink;
    private final Field shrinkWidth;
    private final Field additionalWidth;
    private final Field additionalHeight;
    /**
     * A weak-keyed set, so recording a view does not keep it from being garbage-collected after it
     * leaves the hierarchy.
     */
    private final Set<View> views = Collections.newSetFromMap(new WeakHashMap<>());

    GestureBarWidthHooks(ClassLoader loader, Consumer<Context> settings,
            BooleanSupplier enabled, IntSupplier widthDp) throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.widthDp = widthDp;
        Class<?> mback = loader.loadClass(MBACK);
        Class<?> handle = loader.loadClass(HANDLE);
        mbackRadius = mback.getField("mRadius");
        mbackPaint = mback.getField("mPaint");
        handleRadius = handle.getField("mRadius");
        handlePaint = handle.getField("mPaint");
        bottom = handle.getField("mBottom");
        progress = handle.getField("mPulseAnimationProgress");
        shrink = handle.getField("mShrink");
        shrinkWidth = handle.getField("mShrinkWidthForAnimation");
        additionalWidth = handle.getField("mAdditionalWidthForAnimation");
        additionalHeight = handle.getField("mAdditionalHeightForAnimation");
        // These lookups only check that both onDraw methods exist, so construction fails before
        // install can hook a missing method.
        mback.getDeclaredMethod("onDraw", Canvas.class);
        handle.getDeclaredMethod("onDraw", Canvas.class);
    }

    void install(SignalHooks.Installer installer) {
        installer.hook(MBACK, "onDraw", chain -> {
            View view = (View) chain.getThisObject();
            views.add(view);
            settings.accept(view.getContext());
            if (!enabled.getAsBoolean()) {
                return chain.proceed();
            }
            float radius = (float) mbackRadius.getInt(view);
            float length = length(view);
            float left = (view.getWidth() - length) / 2f;
            // The view height is halved with integer division before the float radius is
            // subtracted, centering the bar vertically.
            float top = view.getHeight() / 2 - radius;
            ((Canvas) chain.getArg(0)).drawRoundRect(left, top, left + length,
                    top + radius * 2f, radius, radius,
                    (Paint) mbackPaint.get(view));
            // Returning null without calling proceed replaces the original drawing entirely.
            return null;
        }, Canvas.class);

        installer.hook(HANDLE, "onDraw", chain -> {
            View view = (View) chain.getThisObject();
            views.add(view);
            settings.accept(view.getContext());
            if (!enabled.getAsBoolean()) {
                return chain.proceed();
            }
            float animation = progress.getFloat(view);
            boolean isShrinking = shrink.getBoolean(view);
            // While shrinking, the pulse adds no height and the width term below becomes negative,
            // so the bar narrows by the shrink width times the progress.
            float addedHeight = isShrinking ? 0f : additionalHeight.getFloat(view) * animation;
            float height = handleRadius.getFloat(view) * 2f + addedHeight;
            float addedWidth = (isShrinking
                    ? -shrinkWidth.getFloat(view)
                    : additionalWidth.getFloat(view)) * animation;
            // Half of the added height goes below the resting bottom edge. For example, with view
            // height 48, mBottom 10, radius 3 and 2 added, the bar spans 31 to 39 in place of 32
            // to 38.
            float top = view.getHeight() - bottom.getFloat(view) - height + addedHeight / 2f;
            float length = length(view);
            float left = (view.getWidth() - length) / 2f;
            ((Canvas) chain.getArg(0)).drawRoundRect(left - addedWidth, top,
                    left + length + addedWidth, top + height, height / 2f, height / 2f,
                    (Paint) handlePaint.get(view));
            return null;
        }, Canvas.class);
    }

    private float length(View view) {
        // Converts the configured dp width into pixels using the view's display density.
        return ModuleSettings.gestureBarWidth(widthDp.getAsInt())
                * view.getResources().getDisplayMetrics().density;
    }

    void refresh() {
        for (View view : views) {
            // Guards against null entries while iterating the weak-keyed set.
            if (view != null) {
                view.invalidate();
            }
        }
    }
}
