/*
 * Hooks the SystemUI media output dialog so that, after its own onCreate has run, its content view
 * can switch between its native background and a rounded overlay whose color comes from the
 * supplied settings, while the window's dim can be forced from a separate color. A local Surface
 * object applies the settings once right away and then again on every pre-draw pass while the view
 * is attached, so setting changes take effect without recreating the dialog. The native
 * background, outline, window background and dim state are captured once before any change, so
 * switching the feature off puts them back as they were. The contour and backdrop callbacks run
 * last, on the already prepared view.
 */
package dev.ralrolio.flymemod;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

final class MediaOutputSurfaceHooks {
    static void install(ClassLoader classLoader, SignalHooks.Installer hook,
            Consumer<Context> refreshSettings,
            BooleanSupplier enableTranslucent, BooleanSupplier refreshEveryFrame,
            IntSupplier color, Consumer<View> applyContour, Consumer<View> attachBackdrop,
            BooleanSupplier enableTintLayers, IntSupplier dimColor)
            throws ReflectiveOperationException {
        String dialogName = "com.android.systemui.media.dialog.MediaOutputDialog";
        String baseName = "com.android.systemui.media.dialog.MediaOutputBaseDialog";
        // Fails early if the dialog no longer declares onCreate(Bundle).
        classLoader.loadClass(dialogName).getDeclaredMethod("onCreate", Bundle.class);
        // The field is looked up on the base dialog class because getDeclaredField searches only
        // the class it is called on, not its superclasses.
        Field content = classLoader.loadClass(baseName).getDeclaredField("mDialogView");
        content.setAccessible(true);

        hook.hook(dialogName, "onCreate", chain -> {
            // The original onCreate runs first so that mDialogView and the window attributes are
            // populated before they are read.
            Object result = chain.proceed();
            Dialog dialog = (Dialog) chain.getThisObject();
            View root = (View) content.get(dialog);
            Window window = dialog.getWindow();
            if (root == null || window == null) {
                return result;
            }
            // These native values are captured before update() can change anything, and every
            // restore path below relies on them being the pre-hook state.
            boolean nativeDim = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0;
            float nativeDimAmount = window.getAttributes().dimAmount;
            Drawable nativeBackground = root.getBackground();
            Drawable nativeWindowBackground = window.getDecorView().getBackground();
            ViewOutlineProvider nativeOutline = root.getOutlineProvider();
            GradientDrawable overlay = new GradientDrawable();
            float radius;
            if (nativeBackground instanceof GradientDrawable) {
                radius = ((GradientDrawable) nativeBackground).getCornerRadius();
            } else {
                // With no GradientDrawable background to copy, the radius falls back to 28dp in
                // pixels; at density 2.75 that gives 77px.
                radius = 28 * root.getResources().getDisplayMetrics().density;
            }
            overlay.setCornerRadius(radius);
            overlay.setColor(Integer.MIN_VALUE);

            class Surface implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
                boolean active;
                boolean forcingDim;
                /**
                 * The overlay starts with the color Integer.MIN_VALUE, so the first update calls
                 * setColor for any other color.
                 */
                int previousColor = Integer.MIN_VALUE;

                void update() {
                    refreshSettings.accept(root.getContext());
                    boolean wantsDim = enableTintLayers.getAsBoolean();
                    // Dim attributes are touched only while tinting is wanted or was forced on the
                    // previous pass; after tinting is switched off, one last pass restores
                    // nativeDim and nativeDimAmount, and forcingDim then turns false, so later
                    // passes leave the window alone.
                    if (wantsDim || forcingDim) {
                        WindowManager.LayoutParams attributes = window.getAttributes();
                        boolean shouldDim = wantsDim || nativeDim;
                        // The dim amount is the alpha of dimColor scaled to 0..1; for example
                        // 0x80000000 has alpha 128, which gives about 0.502.
                        float dimAmount = wantsDim ? Color.alpha(dimColor.getAsInt()) / 255f : nativeDimAmount;
                        // Because this runs on every pre-draw, setAttributes is called only when
                        // the flag or the amount actually differs from the current window state.
                        if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0 != shouldDim
                                || Float.compare(attributes.dimAmount, dimAmount) != 0) {
                            int flags = attributes.flags;
                            attributes.flags = shouldDim
                                    ? flags | WindowManager.LayoutParams.FLAG_DIM_BEHIND
                                    : flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                            attributes.dimAmount = dimAmount;
                            window.setAttributes(attributes);
                        }
                        forcingDim = wantsDim;
                    }
                    boolean wasActive = active;
                    // The overlay is active if translucency is on or every-frame refresh is
                    // requested; with only the latter, the overlay color is 0, which is fully
                    // transparent.
                    active = enableTranslucent.getAsBoolean() || refreshEveryFrame.getAsBoolean();
                    int nextColor = enableTranslucent.getAsBoolean() ? color.getAsInt() : 0;
                    if (nextColor != previousColor) {
                        overlay.setColor(nextColor);
                        previousColor = nextColor;
                    }
                    // Background, outline and window swaps happen only on an on/off transition, so
                    // ordinary frames cost at most a color update.
                    if (active == wasActive) {
                        return;
                    }
                    root.setBackground(active ? overlay : nativeBackground);
                    root.setOutlineProvider(active ? ViewOutlineProvider.BACKGROUND : nativeOutline);
                    // While active, the window background is made transparent so that only the
                    // rounded overlay is painted behind the content.
                    window.setBackgroundDrawable(active ? new ColorDrawable(Color.TRANSPARENT)
                            : nativeWindowBackground);
                    root.invalidateOutline();
                }

                @Override
                public boolean onPreDraw() {
                    update();
                    // Returning true lets the frame proceed; update() never cancels drawing.
                    return true;
                }

                @Override
                public void onViewAttachedToWindow(View view) {
                    root.getViewTreeObserver().addOnPreDrawListener(this);
                    update();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // Removing a listener from an observer that is no longer alive throws
                    // IllegalStateException, hence the check.
                    if (root.getViewTreeObserver().isAlive()) {
                        root.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                }
            }

            Surface state = new Surface();
            // Settings are applied once right away, so the first frame already reflects them even
            // before any pre-draw callback.
            state.update();
            root.addOnAttachStateChangeListener(state);
            // If the view is already attached, no attach callback will arrive, so it is invoked
            // directly to register the pre-draw listener.
            if (root.isAttachedToWindow()) {
                state.onViewAttachedToWindow(root);
            }
            applyContour.accept(root);
            attachBackdrop.accept(root);
            return result;
        }, Bundle.class);
    }

}
