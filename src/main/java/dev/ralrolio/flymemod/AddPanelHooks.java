/*
 * Makes quick settings tiles inside the add panel show their labels when the names switch is on,
 * and keeps each tile's label views in step with its own labelVisible flag. A per-thread flag
 * marks work done on a tile that sits inside the panel: the createTileView and tile lifecycle
 * hooks set it around the original call, and the Prefs.getBoolean hook reads it to force the label
 * preference to true. After the tile's attach and label-visibility methods return, syncLabelView
 * makes the label views match the labelVisible field. install must run before any hooked method is
 * called, because the reflective handles it resolves are used by syncLabelView.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class AddPanelHooks {
    private static final String PANEL = "com.flyme.systemui.controlcenter.qs.customize.TileWidgetLayoutContainer";
    private static final String SQUARE = "com.flyme.systemui.qs.tileimpl.SquareQSTileViewImpl";
    private final Consumer<Context> settings;
    private final BooleanSupplier names;
    private final BiConsumer<String, Throwable> log;
    /**
     * Holds TRUE on this thread only while a hooked call works on a tile inside the panel. Every
     * hook saves the earlier value and restores it, so nested calls give the outer scope back. A
     * missing entry reads as false.
     */
    private final ThreadLocal<Boolean> labelScope = new ThreadLocal<>();

    /**
     * Filled by install and read only by syncLabelView, so they are null until install has run.
     */
    private Field labelVisibleField;
    private Method applyConstraints;
    private Method repositionIconAndLabel;
    private Method getLabel;
    private Method getLabelContainer;

    AddPanelHooks(Consumer<Context> settings, BooleanSupplier names, BiConsumer<String, Throwable> log) {
        this.settings = settings;
        this.names = names;
        this.log = log;
    }

    /**
     * All reflective lookups happen before the first hook is installed, so a missing class or
     * member throws here and leaves no hooks in place. The hooked tile methods and
     * Prefs.getBoolean are passed to deoptimize after their hooks are set up.
     */
    void install(ClassLoader loader, SignalHooks.Installer installer, Consumer<Method> deoptimize) throws ReflectiveOperationException {
        Class<?> panel = loader.loadClass(PANEL);
        Class<?> square = loader.loadClass(SQUARE);
        Class<?> record = loader.loadClass("com.android.systemui.qs.QSPanelControllerBase$TileRecord");

        labelVisibleField = square.getField("labelVisible");
        getLabelContainer = square.getMethod("getLabelContainer");
        getLabel = square.getMethod("getLabel");
        applyConstraints = square.getMethod("applyConstraints");
        repositionIconAndLabel = square.getMethod("repositionIconAndLabel");

        // Forces the tile label preference on while a tile is being built or updated inside the add panel.
        installer.hook("com.android.systemui.Prefs", "getBoolean", chain -> {
            // Only the key passed as argument 1 is checked. Any other key, or a call made outside
            // a panel scope, falls through to the original method with its own default.
            if (Boolean.TRUE.equals(labelScope.get()) && names.getAsBoolean() && "QsShowTileLabel".equals(chain.getArg(1))) return true;
            return chain.proceed();
        }, Context.class, String.class, boolean.class);

        installer.hook(PANEL, "createTileView", chain -> {
            View layout = (View) chain.getThisObject();
            // Reloads the settings from this view's context before the scope is opened.
            settings.accept(layout.getContext());
            Boolean old = labelScope.get();
            labelScope.set(true);
            try {
                return chain.proceed();
            } finally {
                restoreScope(old);
            }
        }, record);

        for (String name : new String[]{"onAttachedToWindow", "updateLabelVisibility", "onInit"}) {
            // syncLabel is true for onAttachedToWindow and updateLabelVisibility. onInit only sets
            // the scope and never calls syncLabelView.
            boolean syncLabel = !"onInit".equals(name);
            installer.hook(SQUARE, name, chain -> {
                View tile = (View) chain.getThisObject();
                settings.accept(tile.getContext());
                Boolean previous = labelScope.get();
                // Sets the scope from the tile's real position rather than to true. A tile outside
                // the panel turns the flag off even if an outer call had turned it on.
                labelScope.set(isInPanel(tile, panel));
                try {
                    Object result = chain.proceed();
                    if (syncLabel) syncLabelView(tile);
                    return result;
                } finally {
                    restoreScope(previous);
                }
            });
            deoptimize.accept(square.getDeclaredMethod(name));
        }
        deoptimize.accept(loader.loadClass("com.android.systemui.Prefs")
                .getDeclaredMethod("getBoolean", Context.class, String.class, boolean.class));
    }

    private static boolean isInPanel(View view, Class<?> panel) {
        // Climbs parents up to the first one that is not a View. A detached tile therefore reports
        // false.
        for (View current = view; current != null; current = current.getParent() instanceof View ? (View) current.getParent() : null) {
            if (panel.isInstance(current)) return true;
        }
        return false;
    }

    /**
     * Failures are logged and swallowed, so the hooked method still returns its result.
     */
    private void syncLabelView(View tile) {
        try {
            boolean expected = labelVisibleField.getBoolean(tile);
            View labelContainer = (View) getLabelContainer.invoke(tile);
            View label = (View) getLabel.invoke(tile);
            // When labels should be hidden, pending animations are cancelled first, then the
            // container is detached from its parent and set GONE, and the label is set GONE.
            // changed records whether any of these steps altered something.
            if (!expected) {
                boolean changed = false;
                if (labelContainer != null) {
                    labelContainer.animate().cancel();
                    ViewParent parent = labelContainer.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(labelContainer);
                        changed = true;
                    }
                    if (labelContainer.getVisibility() != View.GONE) {
                        labelContainer.setVisibility(View.GONE);
                        changed = true;
                    }
                }
                if (label != null) {
                    label.animate().cancel();
                    if (label.getVisibility() != View.GONE) {
                        label.setVisibility(View.GONE);
                        changed = true;
                    }
                }
                // Constraints are applied right away and once more in a posted task on the tile's
                // thread. Errors from the posted call are ignored because no caller is left to
                // report them to.
                if (changed) {
                    applyConstraints.invoke(tile);
                    tile.post(() -> {
                        try {
                            applyConstraints.invoke(tile);
                        } catch (ReflectiveOperationException | RuntimeException ignored) {
                        }
                    });
                }
            } else if (labelContainer != null && (labelContainer.getParent() == null
                    || labelContainer.getVisibility() != View.VISIBLE
                    || (label != null && label.getVisibility() != View.VISIBLE))) {
                // When labels should show but the container is detached or hidden, or the label is
                // hidden, the tile is asked to reposition them. The container's animation is then
                // cancelled and its alpha reset to 1, so a faded container ends fully opaque.
                repositionIconAndLabel.invoke(tile);
                labelContainer.animate().cancel();
                labelContainer.setAlpha(1f);
            }
        } catch (ReflectiveOperationException | RuntimeException thrown) {
            log.accept("Cannot synchronize QS tile label visibility", thrown);
        }
    }

    private void restoreScope(Boolean previous) {
        // The entry is removed, not set to false, when there was none before, so the thread keeps
        // no value after the outermost hook.
        if (previous == null) labelScope.remove();
        else labelScope.set(previous);
    }
}
