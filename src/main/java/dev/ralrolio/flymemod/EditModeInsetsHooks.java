/*
 * Keeps the quick-settings edit footer and the tile-editor grid clear of the bottom navigation
 * inset, but only while the shade reports combined (classics) mode. The constructor resolves every
 * class, method and field by reflection, so a missing member stops construction before any hook is
 * placed. install then registers hooks on system UI view methods; most run the original method
 * first and then reapply the adjustment. Footers are lifted with a negative translationY and the
 * grid gets extra bottom padding, both divided by the container's scaleY. Weak sets record which
 * views already carry listeners and which grids were padded, and this state is shared by hooks and
 * listeners.
 */
package dev.ralrolio.flymemod;

import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class EditModeInsetsHooks {
    private static final String CONTAINER =
            "com.flyme.systemui.controlcenter.phone.MzQSContainerImpl";
    private static final String PANEL =
            "com.flyme.systemui.controlcenter.phone.MzQSPanel";
    private static final String FOOTER =
            "com.flyme.systemui.controlcenter.qs.QSPageFooter";
    private static final String CUSTOMIZER =
            "com.flyme.systemui.controlcenter.qs.customize.MzQSCustomizer";
    private static final String EDIT_GRID =
            "com.flyme.systemui.controlcenter.qs.customize.TileWidgetLayoutContainer";

    /**
     * Receives a message and the throwable when applying a footer or customizer adjustment throws
     * a RuntimeException.
     */
    private final BiConsumer<String, Throwable> log;
    private final Class<?> containerClass;
    private final Class<?> customizerClass;
    private final Class<?> shadeInteractorClass;
    private final Method dependencyGet;
    private final Method isClassicsMode;
    private final Method flowGetValue;
    private final Field panelFooterField;
    private final Field customizerContainerField;
    private final Field customizerNavHeightField;
    /**
     * Keys are weak, so detached views can be collected; add returning false is how bindFooter and
     * bindCustomizer attach their listeners only once per view.
     */
    private final Set<View> boundFooters =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> boundCustomizers =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Grids whose bottom padding this code overwrote; restoreCustomizerPaddingIfModified acts only
     * on grids it can remove from here, so a grid never padded keeps whatever padding it has.
     */
    private final Set<View> modifiedGrids =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Resource id caches: -1 means not yet looked up, 0 means getIdentifier found no such dimen,
     * and any other value is a real id; each lookup therefore runs once.
     */
    private int minBottomPaddingId = -1;
    private int mbackTopMarginId = -1;
    private int legacyTopMarginId = -1;

    /**
     * Throws ReflectiveOperationException if any class or member is absent; getField finds only
     * public fields, so mFooter, mTileEditContainer and mNavigationBarBottomHeight must be public
     * on the loaded classes.
     */
    EditModeInsetsHooks(
            ClassLoader loader,
            BiConsumer<String, Throwable> log
    ) throws ReflectiveOperationException {
        this.log = log;
        containerClass = loader.loadClass(CONTAINER);
        customizerClass = loader.loadClass(CUSTOMIZER);
        shadeInteractorClass = loader.loadClass(
                "com.android.systemui.shade.domain.interactor.ShadeInteractor"
        );
        dependencyGet = loader
                .loadClass("com.android.systemui.Dependency")
                .getMethod("get", Class.class);
        isClassicsMode = shadeInteractorClass.getMethod("isClassicsMode");
        flowGetValue = loader
                .loadClass("kotlinx.coroutines.flow.StateFlow")
                .getMethod("getValue");
        panelFooterField = loader.loadClass(PANEL).getField("mFooter");
        customizerContainerField = customizerClass.getField("mTileEditContainer");
        customizerNavHeightField = customizerClass.getField("mNavigationBarBottomHeight");

        // Fail early if the hooked methods are missing on this build
        loader.loadClass(FOOTER)
                .getDeclaredMethod("onAttachedToWindow");
        loader.loadClass(EDIT_GRID)
                .getDeclaredMethod("updateResourceInternal");
    }

    /**
     * Fetches the ShadeInteractor through the static Dependency.get, calls isClassicsMode to
     * obtain a StateFlow, and reads its current value. A null anywhere or any failure counts as
     * not combined, which sends every caller down the stock path. The value is re-read on each
     * call, so a mode switch takes effect at the next hook or listener callback.
     */
    private boolean isCombinedMode() {
        try {
            final Object interactor = dependencyGet.invoke(null, shadeInteractorClass);
            if (interactor == null) return false;
            final Object flow = isClassicsMode.invoke(interactor);
            return flow != null && Boolean.TRUE.equals(flowGetValue.invoke(flow));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Hooks that call chain.proceed first let the original code finish its layout work, then
     * overwrite the result. The two customizer inset hooks instead skip the original entirely in
     * combined mode, which is why those two methods are passed to deoptimize at the end.
     */
    void install(
            ClassLoader loader,
            SignalHooks.Installer hook,
            Consumer<Method> deoptimize
    ) throws ReflectiveOperationException {
        hook.hook(
                FOOTER,
                "onAttachedToWindow",
                chain -> {
                    final Object result = chain.proceed();
                    final View footer = (View) chain.getThisObject();
                    bindFooter(footer);
                    applyFooterInset(footer, null);
                    return result;
                }
        );
        hook.hook(
                FOOTER,
                "updateResources",
                chain -> {
                    final Object result = chain.proceed();
                    applyFooterInset((View) chain.getThisObject(), null);
                    return result;
                }
        );
        // The panel's mFooter is read after the original runs, so a footer created or swapped by
        // updateFooterStatus is bound and lifted too.
        hook.hook(
                PANEL,
                "updateFooterStatus",
                chain -> {
                    final Object result = chain.proceed();
                    final View footer = (View) panelFooterField.get(chain.getThisObject());
                    if (footer != null) {
                        bindFooter(footer);
                        applyFooterInset(footer, null);
                    }
                    return result;
                },
                boolean.class
        );
        hook.hook(
                PANEL,
                "setFooterEditModeTopMargin",
                chain -> {
                    final Object result = chain.proceed();
                    final View footer = (View) panelFooterField.get(chain.getThisObject());
                    if (footer != null) {
                        bindFooter(footer);
                        applyFooterInset(footer, null);
                    }
                    return result;
                },
                int.class
        );
        hook.hook(
                CUSTOMIZER,
                "onFinishInflate",
                chain -> {
                    final Object result = chain.proceed();
                    final View customizer = (View) chain.getThisObject();
                    bindCustomizer(customizer);
                    applyCustomizerPadding(customizer, null, -1);
                    return result;
                }
        );
        // In combined mode the original never runs and the insets are returned untouched.
        // Otherwise the padding is restored before proceeding, so the stock method starts from the
        // padding it expects.
        hook.hook(
                CUSTOMIZER,
                "onApplyShadeWindowInsets",
                chain -> {
                    final View customizer = (View) chain.getThisObject();
                    final WindowInsets insets = (WindowInsets) chain.getArg(0);
                    bindCustomizer(customizer);
                    if (!isCombinedMode()) {
                        restoreCustomizerPaddingIfModified(customizer);
                        return chain.proceed();
                    }
                    applyCustomizerPadding(customizer, insets, -1);
                    return insets;
                },
                WindowInsets.class
        );
        // The height passed to the original becomes explicitNavHeight; applyCustomizerPadding
        // keeps whichever is larger, this or the inset read from the window. The original is
        // skipped and null returned in combined mode.
        hook.hook(
                CUSTOMIZER,
                "onNavigationBarBottomHeightChanged",
                chain -> {
                    final View customizer = (View) chain.getThisObject();
                    if (!isCombinedMode()) {
                        restoreCustomizerPaddingIfModified(customizer);
                        return chain.proceed();
                    }
                    final int rawHeight = (int) chain.getArg(0);
                    applyCustomizerPadding(customizer, null, rawHeight);
                    return null;
                },
                int.class
        );
        hook.hook(
                CUSTOMIZER,
                "updateResources",
                chain -> {
                    final Object result = chain.proceed();
                    applyCustomizerPadding((View) chain.getThisObject(), null, -1);
                    return result;
                }
        );
        // The grid's own resource update can reset its padding, so the nearest customizer ancestor
        // is found and its padding reapplied.
        hook.hook(
                EDIT_GRID,
                "updateResourceInternal",
                chain -> {
                    final Object result = chain.proceed();
                    final View grid = (View) chain.getThisObject();
                    final View customizer = findAncestor(grid, customizerClass);
                    if (customizer != null) applyCustomizerPadding(customizer, null, -1);
                    return result;
                }
        );
        // Only the single-int setPadding overload is hooked; a change there can move or rescale
        // the container, so bound footers and customizers inside it are recomputed.
        hook.hook(
                CONTAINER,
                "setPadding",
                chain -> {
                    final Object result = chain.proceed();
                    refreshDescendants((View) chain.getThisObject());
                    return result;
                },
                int.class
        );

        deoptimize.accept(customizerClass.getDeclaredMethod("onApplyShadeWindowInsets", WindowInsets.class));
        deoptimize.accept(customizerClass.getDeclaredMethod("onNavigationBarBottomHeightChanged", int.class));
    }

    /**
     * Walks the weak sets and reapplies only to views that currently sit under this container; a
     * container that isn't a ViewGroup is ignored.
     */
    private void refreshDescendants(View container) {
        if (!(container instanceof ViewGroup group)) return;
        for (final View footer : boundFooters) {
            if (footer != null && isDescendantOf(footer, group)) applyFooterInset(footer, null);
        }
        for (final View customizer : boundCustomizers) {
            if (customizer != null && isDescendantOf(customizer, group)) applyCustomizerPadding(customizer, null, -1);
        }
    }

    /**
     * The insets listener returns the insets unconsumed so children still receive them. The layout
     * listener fires only when bounds change, and since translationY does not change layout
     * bounds, applying a lift cannot retrigger it.
     */
    private void bindFooter(View footer) {
        if (!boundFooters.add(footer)) return;
        footer.setOnApplyWindowInsetsListener((view, insets) -> {
            applyFooterInset(view, insets);
            return insets;
        });
        footer.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
            if (t != ot || b != ob || l != ol || r != or) applyFooterInset(view, null);
        });
    }

    /**
     * Only top or bottom moves matter, because the padding depends on vertical position and the
     * container height.
     */
    private void bindCustomizer(View customizer) {
        if (!boundCustomizers.add(customizer)) return;
        customizer.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
            if (t != ot || b != ob) applyCustomizerPadding(view, null, -1);
        });
    }

    /**
     * Example: navHeight 126 at scale 1.05 gives lift 120; with marginTop 30, mback 60 and legacy
     * 30 the margin check passes (30 ≤ 32), so lift becomes max(0, 120 − 30) = 90 and translationY
     * is set to −90. A missing dimen yields 0 and disables that margin step.
     */
    private void applyFooterInset(View footer, WindowInsets insets) {
        if (footer == null) return;
        if (!isCombinedMode()) {
            // Clear any translation left from a previous combined-mode layout
            if (Math.abs(footer.getTranslationY()) > 0.5f) footer.setTranslationY(0f);
            return;
        }
        try {
            final int navHeight = readBottomInset(footer, insets);
            final View container = findAncestor(footer, containerClass);
            // A scaleY at or below 0.1 is treated as 1, so the division never uses a near-zero
            // scale.
            final float scale = container != null && container.getScaleY() > 0.1f
                    ? container.getScaleY()
                    : 1f;
            // The lift is applied in layout space, so divide by the container scale
            float lift = navHeight / scale;
            final ViewGroup.LayoutParams lp = footer.getLayoutParams();
            final int marginTop = lp instanceof ViewGroup.MarginLayoutParams margins
                    ? margins.topMargin
                    : 0;
            final int mbackMargin = dimen(
                    footer.getResources(), "qs_panel_footer_margin_top_mback", true
            );
            final int legacyMargin = dimen(
                    footer.getResources(), "qs_panel_footer_margin_top_legacy", false
            );
            // When the footer uses the smaller legacy margin it already sits higher
            // than with the mback margin; subtract that difference from the lift.
            if (mbackMargin > legacyMargin && legacyMargin > 0
                    && marginTop <= legacyMargin + 2) {
                lift = Math.max(0f, lift - (mbackMargin - marginTop));
            }
            // When the container is scaled up, lift further so the footer's visual
            // bottom stays above the navigation inset.
            if (container != null && scale > 1.001f && footer.getHeight() > 0
                    && footer.isShown()) {
                final int[] loc = new int[2];
                footer.getLocationInWindow(loc);
                // Visual bottom of the footer without its current translation
                final float layoutBottom = loc[1] + footer.getHeight() * scale
                        - footer.getTranslationY() * scale;
                final View root = footer.getRootView();
                final int windowH = root != null ? root.getHeight() : 0;
                if (windowH > 0) {
                    final float navTop = windowH - navHeight;
                    // Example: window height 2400 and navHeight 120 give navTop 2280; a visual
                    // bottom of 2330 at scale 1.1 needs a minimum lift of 50 / 1.1 ≈ 45.5.
                    final float minLift = (layoutBottom - navTop) / scale;
                    if (minLift > lift) lift = minLift;
                }
            }
            // Negative moves the footer up; clamping at zero means it is never pushed down.
            final float target = -Math.max(0f, lift);
            // The 0.5 px tolerance skips redundant sets that would only invalidate the view again.
            if (Math.abs(footer.getTranslationY() - target) > 0.5f) {
                footer.setTranslationY(target);
            }
        } catch (RuntimeException error) {
            log.accept("Cannot apply bottom inset to QS edit footer", error);
        }
    }

    /**
     * Resets the bottom padding to minBottomPadding, not to any value saved earlier. Removing the
     * grid from modifiedGrids means a later call does nothing until the grid is padded again.
     */
    private void restoreCustomizerPaddingIfModified(View customizer) {
        if (customizer == null) return;
        try {
            final View grid = (View) customizerContainerField.get(customizer);
            if (grid == null || !modifiedGrids.remove(grid)) return;
            final int minPadding = minBottomPadding(customizer.getResources());
            if (grid.getPaddingBottom() != minPadding) {
                grid.setPaddingRelative(
                        grid.getPaddingStart(),
                        grid.getPaddingTop(),
                        grid.getPaddingEnd(),
                        minPadding
                );
                grid.requestLayout();
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // nothing to restore if the fields are not accessible
        }
    }

    /**
     * An explicitNavHeight of -1 means none was supplied. The chosen height is also written into
     * mNavigationBarBottomHeight so the customizer's own code sees the same value. Example:
     * minPadding 72, navHeight 126, container height 2000 with paddingTop 200, scale 1.05:
     * expansion is 1800 × 0.05 = 90, and desiredBottom = 72 + round(216 / 1.05) = 278.
     */
    private void applyCustomizerPadding(View customizer, WindowInsets insets, int explicitNavHeight) {
        if (customizer == null) return;
        if (!isCombinedMode()) {
            // Not in combined mode: put back the original bottom padding
            restoreCustomizerPaddingIfModified(customizer);
            return;
        }
        try {
            final View grid = (View) customizerContainerField.get(customizer);
            if (grid == null) return;
            final int insetHeight = readBottomInset(customizer, insets);
            final int navHeight = Math.max(insetHeight, explicitNavHeight);
            customizerNavHeightField.setInt(customizer, navHeight);
            final int minPadding = minBottomPadding(customizer.getResources());
            // Padding is in layout space but drawn multiplied by the container scale,
            // so convert the visual extra back to layout px.
            final View container = findAncestor(customizer, containerClass);
            final float scale = container != null && container.getScaleY() > 0.1f
                    ? container.getScaleY()
                    : 1f;
            // Extra height the scaled container extends past its layout bounds
            float scaleExpansion = 0f;
            if (container != null && scale > 1.001f && container.getHeight() > 0) {
                final float grid_height = container.getHeight() - container.getPaddingTop();
                scaleExpansion = Math.max(
                        0f,
                        grid_height * (scale - 1f)
                );
            }
            final int desiredBottom = minPadding + Math.round(
                    (navHeight + scaleExpansion) / scale
            );
            final int start = grid.getPaddingStart();
            final int top = grid.getPaddingTop();
            final int end = grid.getPaddingEnd();
            // The grid is recorded before the comparison, so restore still runs later even when
            // the padding already matched.
            modifiedGrids.add(grid);
            if (grid.getPaddingBottom() != desiredBottom) {
                grid.setPaddingRelative(start, top, end, desiredBottom);
                grid.requestLayout();
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot apply bottom inset to QS add panel", error);
        }
    }

    /**
     * Uses the given insets, otherwise the root window insets; with neither, for example before
     * attachment, it returns 0. From API 30 the navigation inset is read ignoring visibility, so a
     * hidden bar still reserves space, and the larger of that and the cutout bottom wins. Earlier
     * releases use the stable bottom inset.
     */
    static int readBottomInset(View view, WindowInsets insets) {
        final WindowInsets windowInsets = insets != null
                ? insets
                : view != null ? view.getRootWindowInsets() : null;
        if (windowInsets == null) return 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Insets navigation = windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.navigationBars()
            );
            final Insets cutout = windowInsets.getInsets(WindowInsets.Type.displayCutout());
            return Math.max(0, Math.max(navigation.bottom, cutout.bottom));
        }
        return Math.max(0, windowInsets.getStableInsetBottom());
    }

    /**
     * Without the dimen the fallback is 24 dp, for example 66 px at density 2.75.
     */
    private int minBottomPadding(Resources res) {
        int id = minBottomPaddingId;
        if (id < 0) {
            id = res.getIdentifier(
                    "qs_panel_editor_padding_bottom_min",
                    "dimen",
                    "com.android.systemui"
            );
            minBottomPaddingId = id;
        }
        return id == 0
                ? Math.round(24f * res.getDisplayMetrics().density)
                : res.getDimensionPixelSize(id);
    }

    /**
     * The id cache is chosen by the mback flag alone, so name is only consulted on the first
     * lookup for each flag; later calls with the same flag reuse that id whatever name they pass.
     */
    private int dimen(Resources res, String name, boolean mback) {
        int id = mback ? mbackTopMarginId : legacyTopMarginId;
        if (id < 0) {
            id = res.getIdentifier(name, "dimen", "com.android.systemui");
            if (mback) mbackTopMarginId = id;
            else legacyTopMarginId = id;
        }
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }

    /**
     * The search starts at the parent, so the view itself never matches; it ends with null at the
     * first parent that isn't a View.
     */
    private static View findAncestor(View view, Class<?> type) {
        for (ViewParent parent = view.getParent();
             parent instanceof View current;
             parent = current.getParent()) {
            if (type.isInstance(current)) return current;
        }
        return null;
    }

    /**
     * Compares by identity along the parent chain; a view is not treated as its own descendant.
     */
    private static boolean isDescendantOf(View view, ViewGroup ancestor) {
        for (ViewParent parent = view.getParent();
             parent instanceof View current;
             parent = current.getParent()) {
            if (current == ancestor) return true;
        }
        return false;
    }
}
