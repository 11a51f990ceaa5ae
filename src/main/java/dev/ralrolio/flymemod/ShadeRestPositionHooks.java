/*
 * Lines the control-center panel's own status bar up with the phone's native status bar and keeps
 * it from rising above it. On layout or when marked dirty, update picks an attached phone bar on
 * the panel's display. It measures the layout-space vertical center of the battery view, or
 * failing that the status icons, in both bars, and translates the panel content by the difference.
 * On every pre-draw, clampStatusBar pushes the panel's bar down so its animated center stays at or
 * below the native center. Layout and attach changes on phone bars mark every pose dirty, and a
 * footer edit-mode margin is also capped.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Limits Flyme's QS battery offset to the native status-bar position. */
final class ShadeRestPositionHooks {
    /**
     * Per-panel state: original is the content translation at inflate, offset the last computed
     * one, and barCorrection with lastBarTranslation records what was added to the bar and what
     * was written.
     */
    private static final class Pose {
        /**
         * NaN until update measures the target; clampStatusBar fills it in lazily.
         */
        float minimumCenter = Float.NaN;
        /**
         * Scratch array reused for getLocationOnScreen results.
         */
        final int[] location = new int[2];
        final WeakReference<View> content;
        WeakReference<View> source = new WeakReference<>(null), target = new WeakReference<>(null);
        float lastBarTranslation = Float.NaN;
        float original, offset, barCorrection;
        /**
         * Starts dirty so the first visible pre-draw runs update.
         */
        boolean active, dirty = true;

        /**
         * original and offset both start at the inflated translation, so restore and edit mode
         * have a value before any measurement.
         */
        Pose(View content) { this.content = new WeakReference<>(content); original = offset = content.getTranslationY(); }
    }

    /**
     * -1 means not looked up yet; 0 is what getIdentifier returns when the resource is missing,
     * and then no cap is applied.
     */
    private int footerGapDimenId = -1;
    private final BooleanSupplier enabled;
    private final Consumer<Context> settings;
    private final Class<?> panelClass;
    private final Field statusBar, editing;
    private final int contentId, batteryId, iconsId;
    /**
     * Weak maps used as weak sets, so detached bars and panels can be collected.
     */
    private final Map<View, Boolean> phoneBars = new WeakHashMap<>();
    private final Map<View, Pose> panels = new WeakHashMap<>();

    /**
     * Loading each hooked class and method up front makes construction throw when any hook target
     * is missing, before anything is installed.
     */
    ShadeRestPositionHooks(ClassLoader cl, Consumer<Context> settings, BooleanSupplier enabled)
            throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        panelClass = cl.loadClass("com.flyme.systemui.controlcenter.phone.ControlCenterPanelView");
        panelClass.getDeclaredMethod("onFinishInflate");
        panelClass.getDeclaredMethod("onLayout",
                boolean.class, int.class, int.class, int.class, int.class);
        cl.loadClass("com.flyme.systemui.controlcenter.phone.MzQSPanel")
                .getDeclaredMethod("setFooterEditModeTopMargin", int.class);
        cl.loadClass("com.android.systemui.statusbar.phone.PhoneStatusBarView")
                .getDeclaredMethod("onFinishInflate");
        // getField only finds public fields.
        statusBar = panelClass.getField("mStatusBar");
        editing = panelClass.getField("mIsQSEditing");
        var ids = cl.loadClass("com.android.systemui.res.R$id");
        contentId = ids.getField("center_content").getInt(null);
        batteryId = ids.getField("battery").getInt(null);
        iconsId = ids.getField("statusIcons").getInt(null);
    }

    void install(SignalHooks.Installer hooks) {
        // Inside a control-center panel, caps the requested margin at qs_tile_margin_vertical: an
        // argument of 96 with a 24 px dimen becomes 24.
        hooks.hook("com.flyme.systemui.controlcenter.phone.MzQSPanel",
                "setFooterEditModeTopMargin", c -> {
            View panel = (View) c.getThisObject();
            // The walk stops at the first parent that is not a View.
            for (View v = panel; v != null; v = v.getParent() instanceof View p ? p : null)
                if (panelClass.isInstance(v)) {
                    int id = footerGapDimenId;
                    if (id < 0) footerGapDimenId = id = panel.getResources()
                            .getIdentifier("qs_tile_margin_vertical", "dimen", "com.android.systemui");
                    if (id != 0) return c.proceed(new Object[]{Math.min((int) c.getArg(0),
                            panel.getResources().getDimensionPixelSize(id))});
                    // When the resource is missing, the margin passes through unchanged.
                    break;
                }
            return c.proceed();
        }, int.class);

        hooks.hook("com.android.systemui.statusbar.phone.PhoneStatusBarView",
                "onFinishInflate", c -> {
            // Proceeds first so the inflated children exist for findViewById.
            Object r = c.proceed();
            View phone = (View) c.getThisObject();
            phoneBars.put(phone, Boolean.TRUE);
            // A missing view gives null, and watch then adds nothing.
            watch(phone.findViewById(batteryId), phone);
            watch(phone.findViewById(iconsId), phone);
            // Attach changes matter because update skips detached phone bars.
            phone.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { dirty(); }
                @Override public void onViewDetachedFromWindow(View v) { dirty(); }
            });
            dirty();
            return r;
        });

        hooks.hook("com.flyme.systemui.controlcenter.phone.ControlCenterPanelView",
                "onFinishInflate", c -> {
            Object r = c.proceed();
            View panel = (View) c.getThisObject();
            // Without this content view no pose is stored, so the layout and pre-draw hooks do
            // nothing for the panel.
            View content = panel.findViewById(contentId);
            if (content != null) {
                Pose pose = new Pose(content);
                panels.put(panel, pose);
                // The listener holds the panel only weakly, but it keeps the pose alive.
                WeakReference<View> reference = new WeakReference<>(panel);
                panel.getViewTreeObserver().addOnPreDrawListener(() -> {
                    View current = reference.get();
                    if (current != null && current.isShown()) {
                        // Re-measures when dirty or when enabled or bar availability has flipped
                        // since the last update.
                        if (pose.dirty || pose.active != eligible(current))
                            update(current, pose);
                        clampStatusBar(current, pose);
                    }
                    // Returning true never cancels the draw.
                    return true;
                });
            }
            return r;
        });

        hooks.hook("com.flyme.systemui.controlcenter.phone.ControlCenterPanelView",
                "onLayout", c -> {
            Object r = c.proceed();
            View panel = (View) c.getThisObject();
            Pose pose = panels.get(panel);
            // Settings are applied before update, which runs on every layout whether or not the
            // pose is dirty.
            if (pose != null) { settings.accept(panel.getContext()); update(panel, pose); }
            return r;
        }, boolean.class, int.class, int.class, int.class, int.class);
    }

    private void watch(View view, View phone) {
        // Watch the icon and each ancestor up to the status bar for layout changes.
        for (View v = view; v != null; v = v.getParent() instanceof View p ? p : null) {
            v.addOnLayoutChangeListener((a, b, c2, d, e, f, g, h, i) -> dirty());
            // Stops at the phone bar; a view outside it is watched up to its root.
            if (v == phone) break;
        }
    }
    private void dirty() { for (Pose pose : panels.values()) pose.dirty = true; }
    /**
     * The panel must be enabled and must have a status bar.
     */
    private boolean eligible(View panel) {
        try {
            View bar = (View) statusBar.get(panel);
            return enabled.getAsBoolean() && bar != null;
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    private void update(View panel, Pose pose) {
        View content = pose.content.get();
        if (content == null) return;
        // Cleared before measuring, so a pass that finds no matching views leaves the previous
        // offset until something marks it dirty again.
        pose.dirty = false;
        pose.active = eligible(panel);
        try {
            View bar = (View) statusBar.get(panel);
            // Disabled: undo the bar correction and restore the content to its inflated
            // translation.
            if (!pose.active) {
                restoreStatusBar(bar, pose);
                set(content, pose.original);
                return;
            }
            // Editing or a hidden bar keeps the last offset but undoes the bar correction.
            if (editing.getBoolean(panel) || bar.getVisibility() != View.VISIBLE) {
                restoreStatusBar(bar, pose);
                set(content, pose.offset);
                return;
            }

            // Only attached phone bars on the panel's display are candidates.
            for (View phone : phoneBars.keySet()) {
                if (!phone.isAttachedToWindow() || phone.getDisplay() == null
                        || panel.getDisplay() == null || phone.getDisplay().getDisplayId()
                        != panel.getDisplay().getDisplayId()) continue;
                // The battery view is preferred; the status icons are the fallback.
                int[] ids = {batteryId, iconsId};
                for (int id : ids) {
                    View source = bar.findViewById(id);
                    View target = phone.findViewById(id);
                    // The first pair with both views measured wins; if none qualifies, the content
                    // translation stays where it was.
                    if (measured(source) && measured(target)) {
                        pose.source = new WeakReference<>(source);
                        pose.target = new WeakReference<>(target);
                        pose.minimumCenter = layoutCenterOnScreen(target, pose.location);
                        // The offset uses layout positions, ignoring current transforms.
                        pose.offset = pose.minimumCenter
                                - layoutCenterOnScreen(source, pose.location);
                        set(content, pose.offset);
                        return;
                    }
                }
            }
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    private void clampStatusBar(View panel, Pose pose) {
        if (!pose.active) return;
        View source = pose.source.get(), target = pose.target.get();
        // Both views must be laid out and on the same display.
        if (!measured(source) || !measured(target)) return;
        if (!target.isAttachedToWindow() || source.getDisplay() == null
                || target.getDisplay() == null || source.getDisplay().getDisplayId()
                != target.getDisplay().getDisplayId()) return;
        try {
            View bar = (View) statusBar.get(panel);
            if (bar == null || editing.getBoolean(panel)
                    || bar.getVisibility() != View.VISIBLE) return;
            var stackParent = bar.getParent();
            // Dividing by the parent chain's scale turns a screen-pixel difference into the bar's
            // own translation units.
            float stackStyleScale = screenScaleY(stackParent instanceof View sp ? sp : null);
            // A collapsed parent scale cannot be divided by.
            if (stackStyleScale <= 0f) return;
            float current = bar.getTranslationY();
            // If the bar still holds the value last written, the previous correction is part of
            // current; otherwise something reset it and it is treated as zero.
            float appliedCorrection = current == pose.lastBarTranslation
                    ? pose.barCorrection : 0f;
            // The native center includes translations and scales, so it reflects the bar as drawn.
            float nativeCenter = animatedCenterOnScreen(source, pose.location);
            if (Float.isNaN(pose.minimumCenter)) pose.minimumCenter =
                    layoutCenterOnScreen(target, pose.location);
            float desired = boundedStatusTranslation(current, appliedCorrection,
                    nativeCenter, pose.minimumCenter, stackStyleScale);
            // Stored relative to the base translation so the next frame or restoreStatusBar can
            // remove it.
            pose.barCorrection = desired - (current - appliedCorrection);
            pose.lastBarTranslation = desired;
            set(bar, desired);
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    /**
     * Walks up to the root, mapping y through each view's top, translation and scale about its
     * pivot, less the parent scroll: top 10, pivot 20, scale 0.5 maps y 40 to 10 + 20 + 20 × 0.5 =
     * 40.
     */
    private static float animatedCenterOnScreen(View view, int[] loc) {
        View root = view.getRootView();
        float y = view.getHeight() * 0.5f;
        for (View v = view; v != root; v = (View) v.getParent()) {
            y = v.getTop() + v.getTranslationY() + v.getPivotY()
                    + (y - v.getPivotY()) * v.getScaleY();
            if (!(v.getParent() instanceof View p)) break;
            y -= p.getScrollY();
        }
        root.getLocationOnScreen(loc);
        return loc[1] + y;
    }

    /** Replaces the previous correction with one that keeps the native center at or below the target center. */
    static float boundedStatusTranslation(float current, float appliedCorrection,
            float nativeCenter, float targetCenter, float stackScaleY) {
        // The correction is never negative, so the bar is only moved down. Example: current 12,
        // applied 2, native 100, target 106, scale 0.5 gives 10 + max(0, 12 + 2) = 24; with target
        // 90 and scale 1 it gives 10.
        return current - appliedCorrection + Math.max(0f,
                (targetCenter - nativeCenter) / stackScaleY + appliedCorrection);
    }

    /**
     * Product of scaleY from the view up through its ancestors: 0.9 under 0.5 gives 0.45; null
     * gives 1.
     */
    private static float screenScaleY(View view) {
        float scale = 1f;
        for (View v = view; v != null; v = v.getParent() instanceof View p ? p : null)
            scale *= v.getScaleY();
        return scale;
    }

    private static void restoreStatusBar(View bar, Pose pose) {
        // Undo the correction only if nothing else has moved the bar since it was applied.
        if (bar != null && bar.getTranslationY() == pose.lastBarTranslation)
            set(bar, pose.lastBarTranslation - pose.barCorrection);
        // Reset even when the undo was skipped, so the next clamp starts with no correction.
        pose.barCorrection = 0f;
        pose.lastBarTranslation = Float.NaN;
    }

    /**
     * GONE views fail, but INVISIBLE views still count as measured.
     */
    private static boolean measured(View view) {
        return view != null && view.isLaidOut() && view.getHeight() > 0
                && view.getVisibility() != View.GONE;
    }

    static float layoutCenterOnScreen(View view) {
        return layoutCenterOnScreen(view, new int[2]);
    }

    /**
     * Adds only tops and parent scrolls, ignoring transforms, then removes the root's own
     * translation from its screen position.
     */
    private static float layoutCenterOnScreen(View view, int[] loc) {
        View root = view.getRootView();
        float y = view.getHeight() * 0.5f;
        for (View v = view; v != root; v = (View) v.getParent()) {
            y += v.getTop();
            if (!(v.getParent() instanceof View p)) break;
            y -= p.getScrollY();
        }
        root.getLocationOnScreen(loc);
        return loc[1] + y - root.getTranslationY();
    }
    private static void set(View view, float y) {
        // Skips unchanged values, so the pre-draw clamp does not invalidate on every frame.
        if (view.getTranslationY() != y) view.setTranslationY(y);
    }
}
