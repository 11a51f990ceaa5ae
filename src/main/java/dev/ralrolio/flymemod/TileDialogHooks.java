/*
 * Restyles a system tile detail dialog and the loading spinner inside it by hooking the dialog's
 * onCreate and the spinner's onDraw. The constructor resolves every reflective target up front, so
 * a host lacking any of them fails at construction rather than inside a hook. After the original
 * onCreate runs, the dialog hook finds the root, footer and button by resource name, recolors the
 * spinner and binds a Surface. On each pre-draw, the Surface switches between the captured
 * original styling and a light-mode look. The onDraw hook swaps the spinner's paint colors for the
 * length of one draw only.
 */
package dev.ralrolio.flymemod;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.Window;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

/** Hooks the native tile detail dialog and its loading indicator to restyle them. */
final class TileDialogHooks {
    private final BooleanSupplier light;
    private final IntSupplier color;
    private final Consumer<Context> settings;
    /**
     * Callbacks handed the root once per bound dialog (contour also gets the button); what they
     * apply is decided by the caller.
     */
    private final Consumer<View> contour;
    private final Consumer<View> backdrop;
    private final BiConsumer<String, Throwable> log;
    /**
     * Reflective handles on the spinner class; the paint fields are made accessible once so every
     * onDraw can read them directly.
     */
    private final Method setBarColor;
    private final Method nightMode;
    private final Field arc;
    private final Field arcBackground;
    private final Field dot;
    /**
     * Either this or a night ui mode in the spinner's own configuration turns the spinner track
     * translucent.
     */
    private final BooleanSupplier dark;

    TileDialogHooks(ClassLoader loader, BooleanSupplier light, IntSupplier color, Consumer<Context> settings, Consumer<View> contour, Consumer<View> backdrop, BiConsumer<String, Throwable> log, BooleanSupplier dark) throws ReflectiveOperationException {
        var dialog = loader.loadClass("com.flyme.qs.CustomTileDialog");
        // Only checks that onCreate(Bundle) exists; a NoSuchMethodException aborts construction
        // before any field is stored.
        dialog.getDeclaredMethod("onCreate", Bundle.class);
        this.light = light; this.color = color; this.settings = settings;
        this.contour = contour; this.backdrop = backdrop; this.log = log; this.dark = dark;
        var meizu = loader.loadClass("com.meizu.common.widget.LoadingView");
        meizu.getDeclaredMethod("onDraw", Canvas.class);
        setBarColor = meizu.getMethod("setBarColor", int.class);
        // Looked up on View itself, so construction fails if the running framework's View lacks
        // this method.
        nightMode = View.class.getMethod("actInMzNightMode", int.class);
        arc = meizu.getDeclaredField("mPaintArc");
        arcBackground = meizu.getDeclaredField("mPaintArcBack");
        dot = meizu.getDeclaredField("mDotPaint");
        arc.setAccessible(true); arcBackground.setAccessible(true); dot.setAccessible(true);
    }

    void install(SignalHooks.Installer hooks) {
        hooks.hook("com.flyme.qs.CustomTileDialog", "onCreate", chain -> {
            // The original onCreate runs first so the content views exist; its result is returned
            // unchanged on every path.
            var result = chain.proceed();
            var dialog = (Dialog) chain.getThisObject();
            var window = dialog.getWindow();
            if (window == null) return result;
            var root = window.findViewById(id(dialog, "root_tile_dialog"));
            var footer = window.findViewById(id(dialog, "more_fl"));
            var button = window.findViewById(id(dialog, "more_btn"));
            // A missing view, or a button that is not a TextView, leaves the dialog in its stock
            // look.
            if (root == null || footer == null || !(button instanceof TextView)) return result;
            settings.accept(root.getContext());
            var loading = window.findViewById(id(dialog, "dialog_loading"));
            if (loading != null) {
                nightMode.invoke(loading, 0);
                // Force-dark is disabled so the platform does not invert the accent color passed
                // to setBarColor.
                loading.setForceDarkAllowed(false);
                setBarColor.invoke(loading, themeBlue(loading));
            }
            // Styling failures are logged and swallowed, so the dialog still opens.
            try {
                new Surface(window, root, footer, (TextView) button).bind();
            } catch (RuntimeException error) {
                log.accept("Cannot style control center detail dialog", error);
            }
            return result;
        }, Bundle.class);
        hooks.hook("com.meizu.common.widget.LoadingView", "onDraw", chain -> {
            var view = (View) chain.getThisObject();
            // Every other spinner draws untouched; only the one matched by dialogLoading is
            // recolored.
            if (!dialogLoading(view)) return chain.proceed();
            var foreground = (Paint) arc.get(view);
            var background = (Paint) arcBackground.get(view);
            var dots = (Paint) dot.get(view);
            // The Paint objects belong to the view and persist between draws, so their colors and
            // filters are saved for the finally block to restore.
            int fg = foreground.getColor(), bg = background.getColor(), dotColor = dots.getColor();
            var fgFilter = foreground.getColorFilter(); var bgFilter = background.getColorFilter(); var dotFilter = dots.getColorFilter();
            int blue = themeBlue(view);
            foreground.setColor(blue); dots.setColor(blue);
            // Uses the view's own configuration, so a night ui mode makes the track translucent
            // even when the dark supplier is false.
            boolean nightView = (view.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            if (TileDialogHooks.this.dark.getAsBoolean() || nightView) background.setColor(0x1affffff);
            // Filters are cleared so no tint on the paints alters the forced colors during this
            // draw.
            foreground.setColorFilter(null); background.setColorFilter(null); dots.setColorFilter(null);
            // Draw with the temporary colors, then restore the originals.
            try { return chain.proceed(); }
            finally { foreground.setColor(fg); background.setColor(bg); dots.setColor(dotColor); foreground.setColorFilter(fgFilter); background.setColorFilter(bgFilter); dots.setColorFilter(dotFilter); }
        }, Canvas.class);
    }

    /**
     * Holds one dialog's original backgrounds, text colors and footer geometry, so update can
     * switch to light mode and back any number of times without losing them.
     */
    private final class Surface {
        final Window window;
        final View root, footer;
        final TextView button;
        final GradientDrawable surface = new GradientDrawable(), capsule = new GradientDrawable();
        final Drawable windowBackground, footerBackground, buttonBackground, ripple;
        final ColorStateList foreground;
        final ViewGroup.MarginLayoutParams footerParams;
        final ViewGroup.LayoutParams buttonParams;
        final int footerHeight, buttonHeight, left, top, right, bottom, start, end, compactHeight;
        /**
         * Starts false, so the original look is untouched until light mode is first requested.
         */
        boolean applied;
        /**
         * Last color given to surface, so repeated updates with the same color skip setColor.
         */
        int previousColor = Integer.MIN_VALUE;

        /**
         * Must run after onCreate so the captured values are the dialog's own; a footer without
         * margin params throws ClassCastException here, which the caller logs.
         */
        Surface(Window window, View root, View footer, TextView button) {
            this.window = window; this.root = root; this.footer = footer; this.button = button;
            windowBackground = window.getDecorView().getBackground();
            footerBackground = footer.getBackground();
            buttonBackground = button.getBackground();
            foreground = button.getTextColors();
            footerParams = (ViewGroup.MarginLayoutParams) footer.getLayoutParams();
            buttonParams = button.getLayoutParams();
            footerHeight = footerParams.height;
            buttonHeight = buttonParams.height;
            left = footerParams.leftMargin; top = footerParams.topMargin; right = footerParams.rightMargin; bottom = footerParams.bottomMargin;
            start = footerParams.getMarginStart(); end = footerParams.getMarginEnd();
            // The corner radius is taken from the platform's own dialog drawable.
            int backgroundId = root.getResources().getIdentifier("qs_dialog_bg", "drawable", "com.android.systemui");
            // Falls back to 0, giving square corners, when that drawable is not a
            // GradientDrawable.
            float radius = root.getContext().getDrawable(backgroundId) instanceof GradientDrawable current ? current.getCornerRadius() : 0f;
            float density = root.getResources().getDisplayMetrics().density;
            // Example at density 3 with a 72px radius: derived = (72 - 12) * 2 = 120; with no
            // radius it is footerHeight minus 16dp.
            float derived = radius > 0f ? (radius - 4f * density) * 2f : footerHeight - 16f * density;
            Paint.FontMetrics metrics = button.getPaint().getFontMetrics();
            // Continuing with footerHeight 150 and text metrics spanning 50px: min(150 - 24, 120)
            // = 120, then max(50 + 36, 120) = 120; the text plus 6dp padding on each side is the
            // floor.
            float valueHeight = Math.max(metrics.bottom - metrics.top + 12f * density, Math.min(footerHeight - 8f * density, derived));
            // The 120 above becomes 180, the height given to both footer and button in light mode.
            compactHeight = Math.round(Math.round(valueHeight) * 1.5f);
            surface.setCornerRadius(radius);
            // GradientDrawable clamps the radius to half the shorter side, so this large value
            // gives full pill ends at any size.
            capsule.setCornerRadius(10_000f);
            int tileColorId = root.getResources().getIdentifier("qs_square_tile_active_bg_color", "color", "com.android.systemui");
            capsule.setColor(root.getContext().getColor(tileColorId));
            var rippleMask = new GradientDrawable(); rippleMask.setColor(Color.WHITE); rippleMask.setCornerRadius(10_000f);
            ripple = new RippleDrawable(ColorStateList.valueOf(0x33ffffff), capsule, rippleMask);
        }

        void bind() {
            // The outline follows the rounded surface, so the root is clipped and shadowed with
            // those corners.
            root.setBackground(surface); root.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            update(); contour.accept(root); contour.accept(button); backdrop.accept(root);
            // Re-read preferences before every draw so changes reach an already visible dialog.
            root.getViewTreeObserver().addOnPreDrawListener(() -> { update(); return true; });
        }

        /**
         * Runs on bind and on every pre-draw, so it stays cheap: the color is set only when it
         * changes, and view styling only when light mode flips.
         */
        void update() {
            boolean lightMode = light.getAsBoolean();
            // Outside light mode the surface is transparent, leaving the restored window
            // background visible.
            int requested = lightMode ? color.getAsInt() : Color.TRANSPARENT;
            if (previousColor != requested) { surface.setColor(requested); previousColor = requested; }
            if (lightMode == applied) return;
            applied = lightMode;
            if (lightMode) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                footer.setBackground(null); button.setTextColor(Color.WHITE); button.setBackground(ripple);
                footerParams.height = buttonParams.height = compactHeight;
                int inset = Math.round(12f * root.getResources().getDisplayMetrics().density);
                // Start and end margins are set too, because once set they take precedence over
                // left and right.
                footerParams.setMargins(inset, top, inset, inset); footerParams.setMarginStart(inset); footerParams.setMarginEnd(inset);
            } else {
                window.setBackgroundDrawable(windowBackground);
                footer.setBackground(footerBackground); button.setTextColor(foreground); button.setBackground(buttonBackground);
                footerParams.height = footerHeight; buttonParams.height = buttonHeight;
                footerParams.setMargins(left, top, right, bottom); footerParams.setMarginStart(start); footerParams.setMarginEnd(end);
            }
            // Reassigning the mutated params requests a new layout, which editing their fields
            // alone does not.
            footer.setLayoutParams(footerParams); button.setLayoutParams(buttonParams);
            root.invalidateOutline(); button.invalidateOutline();
        }
    }

    /**
     * Both hooks use this tile accent color, so the spinner's bar and arc match the tiles.
     */
    private static int themeBlue(View view) {
        int colorId = view.getResources().getIdentifier("qs_square_tile_active_bg_color", "color", "com.android.systemui");
        return view.getContext().getColor(colorId);
    }

    /**
     * True only for a view with the dialog_loading id that has the tile dialog root among its
     * ancestors.
     */
    private static boolean dialogLoading(View view) {
        int id = view.getResources().getIdentifier("dialog_loading", "id", "com.android.systemui");
        if (id == 0 || view.getId() != id) return false;
        int root = view.getResources().getIdentifier("root_tile_dialog", "id", "com.android.systemui");
        // The walk ends at the first parent that is not a View, the top of the view hierarchy.
        for (var parent = view.getParent(); parent instanceof View container; parent = container.getParent())
            if (container.getId() == root) return true; // only the loading view inside the tile dialog matches
        return false;
    }

    private static int id(Dialog dialog, String name) {
        return dialog.getContext().getResources().getIdentifier(name, "id", "com.android.systemui");
    }
}
