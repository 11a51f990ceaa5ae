/*
 * Narrows the notification stack by writing equal side paddings into it, and reserves and draws a
 * small rounded handle above it, by reaching into SystemUI objects through reflection. The
 * constructor resolves every field and method up front, so a missing member fails construction
 * instead of failing inside a hook. padding lazily creates one State per quick settings controller
 * and files it in both maps: the dispatchDraw hook finds it through panels to draw the handle, and
 * refresh walks it through states to recompute the reserved space. Each State holds its views
 * weakly and positions the handle from a pre-draw listener on the panel.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Narrows the classic notification list while Control Center is expanded and draws a separator
 * handle above it.
 */
final class CombinedNotificationWidthHooks {
    /**
     * Used both to load the class and as the hook target name in install.
     */
    private static final String STACK = "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout";

    private final Consumer<Context> settings;
    /**
     * Checked at every use rather than once, so toggling it takes effect without reinstalling
     * hooks.
     */
    private final BooleanSupplier enabled;
    private final BiConsumer<String, Throwable> log;

    private final Class<?> rowClass;
    private final Class<?> mediaContainerClass;
    private final Field expanded;
    private final Field shade;
    private final Field side;
    /**
     * Returns a StateFlow; its current value is read through value, and only Boolean.TRUE counts
     * as classic mode.
     */
    private final Method classics;
    private final Method value;
    private final Method onKeyguard;
    private final Method filter;
    private final Field panel;
    private final Field barState;
    private final Field stackController;
    private final Field stackView;
    private final Field shared;
    private final Method topPosition;
    private final Method setTopPosition;
    /**
     * A State stays reachable through the listeners it registers on its panel, so these weak-keyed
     * maps only hold weak references to it; panels is keyed by the panel view for the dispatchDraw
     * lookup.
     */
    private final Map<Object, WeakReference<State>> states = new WeakHashMap<>();
    private final Map<View, WeakReference<State>> panels = new WeakHashMap<>();

    CombinedNotificationWidthHooks(
            ClassLoader loader,
            Consumer<Context> settings,
            BooleanSupplier enabled,
            BiConsumer<String, Throwable> log
    ) throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.log = log;

        Class<?> stack = loader.loadClass(STACK);
        rowClass = loader.loadClass("com.android.systemui.statusbar.notification.row.ExpandableNotificationRow");
        mediaContainerClass = loader.loadClass("com.android.systemui.statusbar.notification.stack.MediaContainerView");
        expanded = stack.getField("mIsExpanded");
        shade = stack.getField("mShadeInteractor");
        side = stack.getField("mSidePaddings");
        classics = shade.getType().getMethod("isClassicsMode");
        value = loader.loadClass("kotlinx.coroutines.flow.StateFlow").getMethod("getValue");
        onKeyguard = stack.getMethod("onKeyguard");
        filter = stack.getMethod("isFilterStackLayout");
        // The result is discarded; the lookup only makes construction throw if the hooked method
        // is absent.
        stack.getDeclaredMethod("setIsExpanded", boolean.class);
        Class<?> quickSettings = loader.loadClass("com.android.systemui.shade.QuickSettingsControllerImpl");
        panel = quickSettings.getField("mPanelView");
        barState = quickSettings.getField("mBarState");
        stackController = quickSettings.getField("mNotificationStackScrollLayoutController");
        stackView = stackController.getType().getField("mView");
        shared = quickSettings.getField("mSharedNotificationContainerInteractor");
        topPosition = shared.getType().getMethod("getTopPosition");
        setTopPosition = shared.getType().getMethod("setTopPosition", float.class);
    }

    void install(SignalHooks.Installer installer) {
        // Draw the separator on the panel before its children are drawn.
        installer.hook("android.view.ViewGroup", "dispatchDraw", chain -> {
            if (!panels.isEmpty()) {
                WeakReference<State> reference = panels.get(chain.getThisObject());
                State state = reference == null ? null : reference.get();
                // added is true only after update has positioned the handle with a non-negative
                // opacity.
                if (state != null && state.added) {
                    state.separator.draw((Canvas) chain.getArg(0));
                }
            }
            return chain.proceed();
        }, Canvas.class);

        // Relayout the stack when its expanded state changes.
        installer.hook(STACK, "setIsExpanded", chain -> {
            View stack = (View) chain.getThisObject();
            // Read before proceed so the comparison sees the value from before the original method
            // runs.
            boolean wasExpanded = expanded.getBoolean(stack);
            boolean willExpand = (Boolean) chain.getArg(0);
            boolean changed = wasExpanded != willExpand;
            Object result = chain.proceed();
            // A new layout pass lets the side paddings follow the new expanded state; unchanged
            // calls trigger nothing.
            if (changed && enabled.getAsBoolean()) stack.requestLayout();
            return result;
        }, boolean.class);
    }

    /**
     * When active, sets equal side paddings on the stack layout so that a 16dp inset remains on
     * each side.
     *
     * @param stack raw stack-layout view
     * @param availableWidth width available before custom padding is consumed
     * @return whether custom padding has been applied and content layout should be rerun
     */
    boolean applyWidth(View stack, int availableWidth) throws ReflectiveOperationException {
        // Returning false leaves the stack's side paddings as they were. Example: width 1080 at
        // density 3 gives content 984 and a padding of (1080 - 984) / 2 = 48 per side.
        if (!active(stack) || availableWidth <= 0) return false;
        int contentWidth = contentWidth(availableWidth, stack.getResources().getDisplayMetrics().density);
        int sidePadding = Math.max(0, (availableWidth - contentWidth) / 2);
        side.setInt(stack, sidePadding);
        return true;
    }

    /**
     * The 16dp inset is rounded to whole pixels, e.g. density 2.75 gives 44; the result is clamped
     * to 0 when the width is less than two insets.
     */
    static int contentWidth(int availableWidth, float density) {
        int inset = Math.round(16f * density);
        return Math.max(0, availableWidth - inset * 2);
    }

    private boolean active(View stack) throws ReflectiveOperationException {
        // Short-circuit order skips the reflective calls when the feature is off;
        // Boolean.TRUE.equals also treats a null flow value as not classic.
        return enabled.getAsBoolean()
                && expanded.getBoolean(stack)
                && !(Boolean) onKeyguard.invoke(stack)
                && !(Boolean) filter.invoke(stack)
                && Boolean.TRUE.equals(value.invoke(classics.invoke(shade.get(stack))));
    }

    /**
     * Only direct children count, and INVISIBLE children count as content, since only GONE is
     * excluded.
     */
    private boolean content(View stack) {
        if (!(stack instanceof ViewGroup group)) return false;
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.GONE
                    && (rowClass.isInstance(child) || mediaContainerClass.isInstance(child))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the separator handle space to the original top padding.
     */
    float padding(Object quickSettings, View quickSettingsView, float basePadding)
            throws ReflectiveOperationException {
        // Creates the State on first use for this controller. Each call records the latest
        // controls view and base padding, recomputes the extra space and repositions the handle;
        // e.g. base 100 at density 3 returns 100 + 60 = 160.
        WeakReference<State> reference = states.get(quickSettings);
        State state = reference == null ? null : reference.get();
        if (state == null) {
            Object controller = stackController.get(quickSettings);
            state = new State(
                    quickSettings,
                    (View) panel.get(quickSettings),
                    (View) stackView.get(controller)
            );
            states.put(quickSettings, new WeakReference<>(state));
            panels.put((View) panel.get(quickSettings), new WeakReference<>(state));
        }
        state.controls = new WeakReference<>(quickSettingsView);
        state.base = basePadding;
        state.extra = state.extra();
        state.update();
        return basePadding + state.extra;
    }

    /**
     * Only extra is cleared; base, added and the drawn handle are left for update to settle.
     */
    void reset(Object quickSettings) {
        WeakReference<State> reference = states.get(quickSettings);
        State state = reference == null ? null : reference.get();
        if (state != null) state.extra = 0f;
    }

    /**
     * Rewrites each controller's top position for the current conditions and relayouts stack and
     * panel; failures are logged per State and the loop continues.
     */
    void refresh() {
        for (WeakReference<State> reference : new ArrayList<>(states.values())) {
            State state = reference.get();
            if (state == null) continue;
            try {
                Object quickSettings = state.controller.get();
                View stack = state.stack.get();
                View overlay = state.host.get();
                if (quickSettings == null || stack == null || overlay == null) continue;

                Object interactor = shared.get(quickSettings);
                // Recover the base inset from the current top position minus the previous extra space.
                float current = ((Number) value.invoke(topPosition.invoke(interactor))).floatValue();
                // Example: a top position of 160 with a previous extra of 60 gives base 100; if
                // extra is now 0, the top position becomes 100.
                state.base = current - state.extra;
                state.extra = state.extra();
                setTopPosition.invoke(interactor, state.base + state.extra);
                stack.requestLayout();
                overlay.requestLayout();
                state.update();
            } catch (ReflectiveOperationException | RuntimeException e) {
                log.accept("Cannot refresh merged notification layout", e);
            }
        }
    }

    /**
     * Tracks one quick settings controller with its panel and notification stack, and positions the
     * separator handle before each draw.
     */
    private final class State implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
        final WeakReference<Object> controller;
        final WeakReference<View> host;
        final WeakReference<View> stack;
        /**
         * Drawn directly by the dispatchDraw hook, not attached to any view.
         */
        final Separator separator = new Separator();
        /**
         * Scratch matrix reused on every update and passed to SeparatorViewTransform.map.
         */
        final Matrix notificationToPanel = new Matrix();
        final RectF animatedBounds = new RectF();
        /**
         * Starts empty, so update hides the handle until padding supplies the controls view.
         */
        WeakReference<View> controls = new WeakReference<>(null);
        /**
         * The observer the pre-draw listener is registered on, kept so it can be removed on
         * detach.
         */
        ViewTreeObserver observer;
        /**
         * Top inset without the handle space; the handle's top edge starts here.
         */
        float base;
        float extra;
        boolean added;

        State(Object quickSettings, View overlay, View notificationStack) {
            controller = new WeakReference<>(quickSettings);
            host = new WeakReference<>(overlay);
            stack = new WeakReference<>(notificationStack);
            // The attach callback does not fire for an attachment that already happened, so it is
            // called directly.
            overlay.addOnAttachStateChangeListener(this);
            if (overlay.isAttachedToWindow()) onViewAttachedToWindow(overlay);
        }

        /**
         * Returns 0 unless the layout is active, barState is 0, the stack has content and the
         * screen is portrait; otherwise 20dp, e.g. 60 pixels at density 3.
         */
        float extra() throws ReflectiveOperationException {
            View notificationStack = stack.get();
            Object quickSettings = controller.get();
            if (notificationStack == null || quickSettings == null
                    || !active(notificationStack)
                    || barState.getInt(quickSettings) != 0
                    || !content(notificationStack)
                    || notificationStack.getResources().getConfiguration().orientation
                    != Configuration.ORIENTATION_PORTRAIT) {
                return 0f;
            }
            // Reserve 20dp for the separator handle.
            float density = notificationStack.getResources().getDisplayMetrics().density;
            return 20f * density;
        }

        @Override
        public void onViewAttachedToWindow(View attachedView) {
            // Avoids adding the listener twice to the same live observer.
            if (observer == attachedView.getViewTreeObserver() && observer.isAlive()) return;
            observer = attachedView.getViewTreeObserver();
            observer.addOnPreDrawListener(this);
        }

        @Override
        public void onViewDetachedFromWindow(View detachedView) {
            // A ViewTreeObserver that is no longer alive throws on listener changes, hence the
            // check.
            if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(this);
            observer = null;
            // Stops the dispatchDraw hook from drawing the handle while detached.
            added = false;
        }

        @Override
        public boolean onPreDraw() {
            View panelView = host.get();
            // The last test reads (!enabled && !added), so a disabled feature whose handle is
            // still shown falls through to update, which hides it. Always returns true so the draw
            // is never cancelled.
            if (panelView == null || !panelView.isShown() || !enabled.getAsBoolean() && !added) {
                if (added && panelView != null) {
                    added = false;
                    panelView.invalidate();
                }
                return true;
            }
            update();
            return true;
        }

        void update() {
            View panelView = host.get();
            View stackView = stack.get();
            View controlsView = controls.get();
            if (panelView == null || stackView == null) return;

            try {
                // Mirrors active without the expanded check, and (extra > 0 || added) keeps an
                // already shown handle visible after extra drops to 0 until another condition
                // fails.
                boolean shouldShow = enabled.getAsBoolean()
                        && !(Boolean) onKeyguard.invoke(stackView)
                        && !(Boolean) filter.invoke(stackView)
                        && Boolean.TRUE.equals(value.invoke(classics.invoke(shade.get(stackView))))
                        && stackView.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT
                        && (extra > 0f || added)
                        && content(stackView)
                        && panelView.isShown()
                        && controlsView != null
                        && controlsView.isShown();

                if (!shouldShow) {
                    if (added) panelView.invalidate();
                    added = false;
                    return;
                }

                float density = panelView.getResources().getDisplayMetrics().density;
                // Example at density 3 on a 1080-pixel panel: a 132 by 12 handle with its left
                // edge at (1080 - 132) / 2 = 474.
                float width = 44f * density;
                float height = 4f * density;
                float targetLeft = (panelView.getWidth() - width) / 2f;
                float targetTop = base;
                animatedBounds.set(targetLeft, targetTop, targetLeft + width, targetTop + height);

                // Map the bounds into panel coordinates; a negative opacity hides the separator.
                float opacity = SeparatorViewTransform.map(
                        stackView,
                        panelView,
                        animatedBounds,
                        notificationToPanel
                );
                if (opacity < 0f) {
                    if (added) panelView.invalidate();
                    added = false;
                    return;
                }
                // Opacity is clamped to 0..1 and scaled to at most 51; e.g. 0.5 gives
                // Math.round(25.5) = 26.
                int alpha = Math.round(Math.max(0f, Math.min(1f, opacity)) * 51f);
                boolean changed = separator.update(
                        animatedBounds.left,
                        animatedBounds.top,
                        animatedBounds.width(),
                        animatedBounds.height(),
                        alpha
                );
                // Invalidates when the handle first appears or when its bounds or alpha changed,
                // avoiding a redraw on every frame.
                if (!added) panelView.invalidate();
                else if (changed) {
                    panelView.invalidate();
                }
                added = true;
            } catch (ReflectiveOperationException | RuntimeException e) {
                log.accept("Cannot position merged notification separator", e);
            }
        }
    }

    /**
     * Translucent white rounded handle.
     */
    private static final class Separator extends Drawable {
        final RectF rect = new RectF();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Separator() {
            paint.setColor(Color.WHITE);
            // 20 % translucent white.
            paint.setAlpha(51);
        }

        /**
         * Returns false when nothing changed, so the caller skips invalidating the panel.
         */
        boolean update(float left, float top, float width, float height, int alpha) {
            if (rect.left == left && rect.top == top && rect.width() == width
                    && rect.height() == height && paint.getAlpha() == alpha) return false;
            rect.set(left, top, left + width, top + height);
            paint.setAlpha(alpha);
            // Integer bounds are rounded outward so they cover the fractional rectangle, e.g.
            // 474.4 to 606.4 becomes 474 to 607.
            setBounds((int) Math.floor(left), (int) Math.floor(top),
                    (int) Math.ceil(left + width), (int) Math.ceil(top + height));
            invalidateSelf();
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            // A corner radius of half the height makes the rectangle's short ends fully round.
            canvas.drawRoundRect(rect, rect.height() / 2f, rect.height() / 2f, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
