/*
 * Draws a rounded highlight pill inside the launcher's long-press shortcut popup and lets a finger
 * slide across the menu rows to pick one, triggering it on release. The hooks installed by install
 * drive a per-popup MenuState: the intercept hook starts a press on ACTION_DOWN and takes over the
 * touch stream once the finger moves past the touch slop or onto another row, and the onTouchEvent
 * hook then feeds MOVE/UP/CANCEL into that state. syncPopup applies the styling. It sets a
 * concentric outline radius, wraps the popup background in MenuPillBackgroundDrawable so the pill
 * is painted there, and removes the items' own ripple backgrounds. When the feature is off,
 * restorePopup undoes each of these steps. All MenuState access happens from the view callbacks
 * and animator updates, with no locking.
 */
package dev.ralrolio.flymemod;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.PathInterpolator;
import android.widget.Space;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class LauncherMenuPillHooks {
    private static final String POPUP_CONTAINER =
            "com.android.launcher3.popup.PopupContainerWithArrow";
    private static final String FLOATING_VIEW = "com.android.launcher3.AbstractFloatingView";
    private static final String SYSTEM_SHORTCUT_VIEW =
            "com.meizu.flyme.view.SystemShortcutView";
    private static final String SYSTEM_SHORTCUT_CONTAINER =
            "com.meizu.flyme.view.SystemShortcutContainer";
    private static final String DEEP_SHORTCUT_VIEW =
            "com.android.launcher3.shortcuts.DeepShortcutView";

    /**
     * Animation timings in milliseconds: the pill slides between rows in 175 ms, fades in over 100
     * ms and fades out over 140 ms, all using the same eased curve.
     */
    private static final long MOVE_DURATION_MS = 175L;
    private static final long FADE_IN_DURATION_MS = 100L;
    private static final long FADE_OUT_DURATION_MS = 140L;
    private static final PathInterpolator MOVE_INTERPOLATOR =
            new PathInterpolator(0.20f, 0.90f, 0.25f, 1f);

    /**
     * Read at the start of every hook and on every draw, so turning the feature off takes effect
     * on the next touch event, sync or frame without reinstalling anything.
     */
    private final BooleanSupplier enabled;
    /**
     * Reflective handle to the popup's outline corner radius. Its value is read once when a
     * popup's state is created so restorePopup can write it back.
     */
    private final Field outlineRadiusField;
    private final BiConsumer<String, Throwable> log;
    /**
     * Per-popup state keyed weakly by the popup view. An entry is created lazily by ensureState
     * and removed only by restorePopup.
     */
    private final Map<View, MenuState> states = new WeakHashMap<>();
    /**
     * Original background of each stripped ripple target, keyed weakly by that view. Only the
     * first background seen is kept, so repeated stripping never overwrites the real original.
     */
    private final Map<View, Drawable> savedItemBackgrounds = new WeakHashMap<>();

    private final Class<?> popupContainerClass;
    private final Class<?> systemShortcutClass;
    private final Class<?> deepShortcutClass;
    private final Method deepBubbleTextMethod;
    private final Method deepIconViewMethod;
    /**
     * Haptic constant used when the highlight moves to a new row. It is resolved once at
     * construction and falls back to CLOCK_TICK.
     */
    private final int linearHapticConstant;

    /**
     * Only the popup container class is required: loadClass throws if it is missing, which aborts
     * construction. The shortcut view classes and their getter methods stay null when absent, and
     * every later use checks for null.
     */
    LauncherMenuPillHooks(
            ClassLoader classLoader,
            BooleanSupplier enabled,
            Field outlineRadiusField,
            BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        this.enabled = enabled;
        this.outlineRadiusField = outlineRadiusField;
        this.log = log;
        popupContainerClass = classLoader.loadClass(POPUP_CONTAINER);
        systemShortcutClass = optionalClass(classLoader, SYSTEM_SHORTCUT_VIEW);
        deepShortcutClass = optionalClass(classLoader, DEEP_SHORTCUT_VIEW);
        deepBubbleTextMethod = deepShortcutClass == null
                ? null : optionalMethod(deepShortcutClass, "getBubbleText");
        deepIconViewMethod = deepShortcutClass == null
                ? null : optionalMethod(deepShortcutClass, "getIconView");
        linearHapticConstant = resolveLinearHapticConstant(classLoader);
    }

    /**
     * Registers the touch, close, drag-start, UI-mode and background hooks, skipping those whose
     * target method is missing. It then passes the touch and close methods to the deoptimize
     * callback.
     */
    void install(
            ClassLoader classLoader,
            SignalHooks.Installer installer,
            Consumer<Method> deoptimize) throws ReflectiveOperationException {
        // Decides whether the popup steals the gesture from its child items. Returning true here
        // makes Android send the children a cancel and route the rest of the stream to the popup's
        // own onTouchEvent, which the next hook handles.
        installer.hook(POPUP_CONTAINER, "onInterceptTouchEvent",
                chain -> {
                    ViewGroup popup = (ViewGroup) chain.getThisObject();
                    if (!enabled.getAsBoolean()) return chain.proceed();
                    MotionEvent event = (MotionEvent) chain.getArg(0);
                    MenuState state = ensureState(popup);
                    if (state == null) return chain.proceed();
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            state.beginPress(popup, event);
                            // Let the popup see the down event, but never intercept it.
                            chain.proceed();
                            // Returning false keeps the child item as the receiver of the gesture,
                            // so a plain tap still reaches its native click handling.
                            return false;
                        // Interception happens at most once per press, as soon as the move leaves
                        // the slop or reaches a different row. enterDrag then places the pill
                        // under the finger for that first intercepted event.
                        case MotionEvent.ACTION_MOVE:
                            if (state.pressActive && state.shouldInterceptMove(popup, event)) {
                                state.enterDrag(popup, event);
                                return true;
                            }
                            break;
                        // A release or cancel that reaches this hook means no drag was taken over.
                        // The press is reset here and the event continues to the child unchanged.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            state.endWithoutTrigger();
                            break;
                        default:
                            break;
                    }
                    return chain.proceed();
                }, MotionEvent.class);

        // The hook sits on the base floating-view class, so it fires for every subclass. The
        // isInstance check limits it to the shortcut popup. It also receives whole gestures that
        // began over empty popup space, where no child claimed the down event.
        installer.hook(FLOATING_VIEW, "onTouchEvent",
                chain -> {
                    Object host = chain.getThisObject();
                    if (!enabled.getAsBoolean() || !popupContainerClass.isInstance(host)) {
                        return chain.proceed();
                    }
                    ViewGroup popup = (ViewGroup) host;
                    MenuState state = states.get(popup);
                    // Without an active press or drag the popup's own touch handling runs
                    // untouched. This covers gestures after endWithoutTrigger and popups never
                    // touched since styling.
                    if (state == null || (!state.dragging && !state.pressActive)) {
                        return chain.proceed();
                    }
                    MotionEvent event = (MotionEvent) chain.getArg(0);
                    if (state.handleTouchEvent(popup, event)) return true;
                    return chain.proceed();
                }, MotionEvent.class);

        // Closing the popup clears the press and fades the pill out, so a half-finished slide
        // cannot fire an item afterwards.
        installer.hook(POPUP_CONTAINER, "handleClose",
                chain -> {
                    MenuState state = states.get(chain.getThisObject());
                    if (state != null) state.endWithoutTrigger();
                    return chain.proceed();
                }, boolean.class);

        Class<?> dragObjectClass = optionalClass(
                classLoader, "com.android.launcher3.DropTarget$DragObject");
        Class<?> dragOptionsClass = optionalClass(
                classLoader, "com.android.launcher3.dragndrop.DragOptions");
        // onDragStart is hooked only when both parameter classes exist and the method is declared
        // on the popup or one of its superclasses. Starting an icon drag ends the press in the
        // same way as closing.
        if (dragObjectClass != null
                && dragOptionsClass != null
                && optionalMethod(popupContainerClass, "onDragStart",
                dragObjectClass, dragOptionsClass) != null) {
            installer.hook(POPUP_CONTAINER, "onDragStart",
                    chain -> {
                        MenuState state = states.get(chain.getThisObject());
                        if (state != null) state.endWithoutTrigger();
                        return chain.proceed();
                    }, dragObjectClass, dragOptionsClass);
        }

        Class<?> shortcutContainerClass = optionalClass(classLoader, SYSTEM_SHORTCUT_CONTAINER);
        // This optional container method updates its UI for a day/night change. The hook
        // re-applies the pill styling to the popup that owns the container afterwards.
        if (shortcutContainerClass != null
                && optionalMethod(shortcutContainerClass,
                "updateUiWithUiModeChange", Context.class) != null) {
            installer.hook(SYSTEM_SHORTCUT_CONTAINER, "updateUiWithUiModeChange",
                    chain -> {
                        // The original runs first so that the restyling is applied on top of
                        // whatever it changed.
                        Object result = chain.proceed();
                        if (!enabled.getAsBoolean()) return result;
                        Object host = chain.getThisObject();
                        if (host instanceof View) {
                            ViewGroup popup = findOwnerPopup((View) host);
                            if (popup != null) syncPopup(popup);
                        }
                        return result;
                    }, Context.class);
        }

        // Each background setter is hooked only where its exact signature exists. Whenever a deep
        // shortcut view gets a new background, its ripple target is stripped again so the native
        // ripple does not return while the pill is shown.
        if (deepShortcutClass != null) {
            for (String methodName : new String[]{"setBackground", "setBackgroundResource"}) {
                Class<?> parameterType = methodName.equals("setBackground")
                        ? Drawable.class : int.class;
                if (optionalMethod(deepShortcutClass, methodName, parameterType) == null) {
                    continue;
                }
                installer.hook(DEEP_SHORTCUT_VIEW, methodName,
                        chain -> {
                            Object result = chain.proceed();
                            if (enabled.getAsBoolean() && chain.getThisObject() instanceof View) {
                                stripNativeItemRipple((View) chain.getThisObject());
                            }
                            return result;
                        }, parameterType);
            }
        }
        // Every declared overload with these names is passed to the callback. onDragStart is
        // passed whenever it is declared, even if its hook was skipped above.
        deoptimizeIfPresent(popupContainerClass, deoptimize,
                "onInterceptTouchEvent", "handleClose", "onDragStart");
        deoptimizeIfPresent(classLoader.loadClass(FLOATING_VIEW), deoptimize, "onTouchEvent");
    }

    /**
     * Entry point for styling a popup. Any view that is not the popup container is ignored. Errors
     * are logged rather than thrown so a styling failure cannot break the launcher menu.
     */
    void syncPopup(View anchor) {
        if (!(anchor instanceof ViewGroup)) return;
        ViewGroup popup = (ViewGroup) anchor;
        if (!popupContainerClass.isInstance(popup)) return;
        try {
            // When disabled, a previously styled popup is restored to its original look. A popup
            // never styled has no state and is left alone.
            if (!enabled.getAsBoolean()) {
                restorePopup(popup);
                return;
            }
            MenuState state = ensureState(popup);
            if (state == null) return;
            // Metrics are refreshed first because the radius, the background wrapper and the pill
            // bounds all depend on pillHeight and edgeInset. Pill bounds come last because they
            // need the current item layout.
            state.refreshMetrics(popup);
            applyConcentricMenuRadius(popup, state);
            wrapPopupBackground(popup, state);
            stripAllNativeItemRipples(popup);
            state.refreshCurrentPillBounds(popup);
        } catch (Throwable t) {
            log.accept("Cannot apply launcher menu pill styling", t);
        }
    }

    /**
     * Returns the existing state or creates one. Creation returns null if the outline radius
     * cannot be read, and every caller then falls back to the popup's native behaviour.
     */
    private MenuState ensureState(ViewGroup popup) {
        MenuState state = states.get(popup);
        if (state != null) return state;
        try {
            // Read before any styling, so this is the radius the popup had natively. restorePopup
            // writes it back.
            float originalRadius = outlineRadiusField.getFloat(popup);
            MenuState created = new MenuState(popup, originalRadius);
            states.put(popup, created);
            // Detaching the popup stops running animators and clears the press. The state itself
            // stays in the map until the popup is garbage collected or restored.
            popup.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {}

                @Override
                public void onViewDetachedFromWindow(View v) {
                    created.cancelAnimations();
                }
            });
            return created;
        } catch (IllegalAccessException e) {
            log.accept("Cannot initialize launcher menu pill state", e);
            return null;
        }
    }

    /**
     * Undoes syncPopup: radius, background wrapper, item backgrounds and touch listeners. If no
     * state exists the popup was never styled and nothing is touched.
     */
    private void restorePopup(ViewGroup popup) {
        // Removing the state first means the next enabled sync builds a fresh state and re-reads
        // the outline radius.
        MenuState state = states.remove(popup);
        if (state == null) return;
        state.cancelAnimations();
        try {
            outlineRadiusField.setFloat(popup, state.originalOutlineRadius);
            popup.invalidateOutline();
        } catch (IllegalAccessException ignored) {
        }
        // The wrapper is removed only if it is still the current background. A background replaced
        // by other code in the meantime is kept.
        Drawable background = popup.getBackground();
        if (background instanceof MenuPillBackgroundDrawable) {
            MenuPillBackgroundDrawable wrapper = (MenuPillBackgroundDrawable) background;
            popup.setBackground(wrapper.wrapped);
        }
        restoreAllNativeItemRipples(popup);
    }

    /**
     * Makes the menu corners concentric with the pill: outer radius = pill radius + inset. For
     * example, with a pill radius of 23 and an inset of 8 the target is 31. On a popup 50 px tall
     * it is capped to 25, half the shorter side.
     */
    private void applyConcentricMenuRadius(ViewGroup popup, MenuState state)
            throws IllegalAccessException {
        float target = state.pillRadius + state.edgeInset;
        int w = popup.getWidth();
        int h = popup.getHeight();
        if (w > 0 && h > 0) target = Math.min(target, Math.min(w, h) / 2f);
        // The 0.25 px tolerance avoids invalidating the outline on every sync when the radius has
        // not really changed.
        if (Math.abs(outlineRadiusField.getFloat(popup) - target) > 0.25f) {
            outlineRadiusField.setFloat(popup, target);
            popup.invalidateOutline();
            popup.invalidate();
        }
    }

    /**
     * Reuses the wrapper when it already belongs to this state and only updates its bounds.
     * Otherwise it builds a new wrapper around the real background.
     */
    private void wrapPopupBackground(ViewGroup popup, MenuState state) {
        Drawable current = popup.getBackground();
        if (current instanceof MenuPillBackgroundDrawable
                && ((MenuPillBackgroundDrawable) current).state == state) {
            current.setBounds(0, 0, popup.getWidth(), popup.getHeight());
            return;
        }
        // A wrapper left from an older state is unwrapped first, so wrappers never nest inside
        // each other.
        Drawable base = current instanceof MenuPillBackgroundDrawable
                ? ((MenuPillBackgroundDrawable) current).wrapped
                : current;
        MenuPillBackgroundDrawable drawable = new MenuPillBackgroundDrawable(popup, base, state);
        state.backgroundDrawable = drawable;
        popup.setBackground(drawable);
    }

    /**
     * Walks every visible menu item, strips its ripple background and installs a touch listener on
     * system shortcut items.
     */
    private void stripAllNativeItemRipples(ViewGroup popup) {
        MenuState state = states.get(popup);
        for (View item : collectMenuItems(popup)) {
            stripNativeItemRipple(item);
            // End the press when a system shortcut item finishes its own touch without a drag.
            if (state != null && systemShortcutClass != null && systemShortcutClass.isInstance(item)) {
                // The listener always returns false, so the item still runs its own touch
                // handling. setOnTouchListener replaces any listener the item had, and
                // restoreAllNativeItemRipples clears it with null.
                item.setOnTouchListener((v, event) -> {
                    int action = event.getActionMasked();
                    if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                            && !state.dragging) {
                        state.endWithoutTrigger();
                    }
                    return false;
                });
            }
        }
    }

    /**
     * Removes the item's native background so only the pill shows the pressed row. It does nothing
     * when the ripple target cannot be found or has no background.
     */
    private void stripNativeItemRipple(View item) {
        View target = rippleTargetOf(item);
        if (target == null) return;
        Drawable bg = target.getBackground();
        if (bg == null) return;
        // The first saved background wins. A background set later and stripped again is dropped
        // rather than saved over the original.
        if (!savedItemBackgrounds.containsKey(target)) {
            savedItemBackgrounds.put(target, bg);
        }
        target.setBackground(null);
    }

    /**
     * Restores saved backgrounds only onto targets that are still blank. A background set by other
     * code meanwhile is not overwritten.
     */
    private void restoreAllNativeItemRipples(ViewGroup popup) {
        for (View item : collectMenuItems(popup)) {
            if (systemShortcutClass != null && systemShortcutClass.isInstance(item)) {
                item.setOnTouchListener(null);
            }
            View target = rippleTargetOf(item);
            if (target == null) continue;
            Drawable saved = savedItemBackgrounds.remove(target);
            // remove ensures each saved drawable is restored at most once.
            if (saved != null && target.getBackground() == null) {
                target.setBackground(saved);
            }
        }
    }

    private View rippleTargetOf(View item) {
        // DeepShortcutView keeps its ripple on the bubble text; other items paint it on themselves.
        if (deepShortcutClass != null && deepShortcutClass.isInstance(item)) {
            return deepBubbleText(item);
        }
        return item;
    }

    /**
     * Calls the reflected getBubbleText getter and returns null on a missing method, an invocation
     * failure or a non-View result. Callers treat null as nothing to strip or click.
     */
    private View deepBubbleText(View item) {
        if (deepBubbleTextMethod == null) return null;
        try {
            Object value = deepBubbleTextMethod.invoke(item);
            return value instanceof View ? (View) value : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Same reflective pattern for getIconView. Null sends contentAnchorView to its fallback.
     */
    private View deepIconView(View item) {
        if (deepIconViewMethod == null) return null;
        try {
            Object value = deepIconViewMethod.invoke(item);
            return value instanceof View ? (View) value : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private List<View> collectMenuItems(ViewGroup popup) {
        List<View> out = new ArrayList<>();
        collectMenuItemsRecursive(popup, out);
        return out;
    }

    /**
     * Depth-first search in child order that collects only visible system or deep shortcut views.
     * It does not descend into an item once it matches, so nested views inside an item are never
     * counted as separate rows.
     */
    private void collectMenuItemsRecursive(ViewGroup group, List<View> out) {
        for (int i = 0, n = group.getChildCount(); i < n; i++) {
            View child = group.getChildAt(i);
            if (child == null || child.getVisibility() != View.VISIBLE) continue;
            if (isMenuItem(child)) {
                out.add(child);
            } else if (child instanceof ViewGroup) {
                collectMenuItemsRecursive((ViewGroup) child, out);
            }
        }
    }

    private boolean isMenuItem(View view) {
        return (systemShortcutClass != null && systemShortcutClass.isInstance(view))
                || (deepShortcutClass != null && deepShortcutClass.isInstance(view));
    }

    /**
     * Maps a point in popup coordinates to the row under it. The horizontal range is widened by 8
     * dp on each side, 24 px at density 3. Points above or below the popup never match.
     */
    private View findItemAt(
            ViewGroup popup,
            float menuX,
            float menuY,
            View current,
            boolean preserveDividerLeniency) {
        float density = popup.getResources().getDisplayMetrics().density;
        // Allow modest horizontal overshoot when the finger slips past the item edge.
        float horizontalSlop = 8f * density;
        if (menuX < -horizontalSlop || menuX > popup.getWidth() + horizontalSlop) return null;
        if (menuY < 0 || menuY > popup.getHeight()) return null;
        // Pick the item whose vertical band contains the finger; between rows, optionally
        // keep the current item.
        List<View> items = collectMenuItems(popup);
        // Bands are inclusive at both ends, so a point exactly on a shared edge picks the earlier
        // row in child order.
        for (View item : items) {
            if (item.getHeight() <= 0 || item.getWidth() <= 0) continue;
            float top = topInAncestor(item, popup);
            float bottom = top + item.getHeight();
            if (menuY >= top && menuY <= bottom) return item;
        }
        // With leniency, a finger in a gap between rows, such as over a divider, keeps the current
        // row if that row is still a visible item. beginPress passes false, so a down in a gap
        // selects nothing.
        if (preserveDividerLeniency && current != null && items.contains(current)) return current;
        return null;
    }

    /**
     * Produces a full-width pill, inset by edgeInset on the left and right, centred vertically on
     * the item's content. It returns false for an unmeasured popup or a null item. right is kept
     * at least 1 px beyond left so a very narrow popup still yields a non-empty rect.
     */
    private boolean computePillBounds(ViewGroup popup, View item, MenuState state, RectF out) {
        int popupW = popup.getWidth();
        int popupH = popup.getHeight();
        if (popupW <= 0 || popupH <= 0 || item == null) return false;
        View content = contentAnchorView(item);
        float centerY;
        if (content != null && content.getHeight() > 0) {
            centerY = topInAncestor(content, popup) + content.getHeight() / 2f;
        } else {
            centerY = topInAncestor(item, popup) + item.getHeight() / 2f;
        }
        float left = state.edgeInset;
        float right = Math.max(left + 1f, popupW - state.edgeInset);
        float top = centerY - state.pillHeight / 2f;
        float bottom = top + state.pillHeight;

        // If the popup fits the pill plus both insets, the pill is pushed inside the insets. For
        // example, with a height of 200, an inset of 8, a pill of 46 and centreY 20, top goes from
        // -3 to 8 and bottom to 54.
        if (popupH >= 2 * state.edgeInset + state.pillHeight) {
            if (top < state.edgeInset) {
                top = state.edgeInset;
                bottom = top + state.pillHeight;
            } else if (bottom > popupH - state.edgeInset) {
                bottom = popupH - state.edgeInset;
                top = bottom - state.pillHeight;
            }
        } else if (popupH >= state.pillHeight) {
            top = Math.max(0f, Math.min(top, popupH - state.pillHeight));
            bottom = top + state.pillHeight;
        } else {
            // If the popup is shorter than the pill, the pill fills the full height.
            top = 0f;
            bottom = popupH;
        }
        out.set(left, top, right, bottom);
        return !out.isEmpty();
    }

    /**
     * Chooses the view the pill centres on. For system shortcuts this is the first visible child
     * that is not a Space. For deep shortcuts it is the icon view, if visible and measured.
     * Otherwise it is the item itself.
     */
    private View contentAnchorView(View item) {
        if (systemShortcutClass != null
                && systemShortcutClass.isInstance(item)
                && item instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) item;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child == null || child.getVisibility() != View.VISIBLE) continue;
                if (child instanceof Space) continue;
                return child;
            }
        }
        if (deepShortcutClass != null && deepShortcutClass.isInstance(item)) {
            View icon = deepIconView(item);
            if (icon != null && icon.getVisibility() != View.GONE && icon.getHeight() > 0) {
                return icon;
            }
        }
        return item;
    }

    /**
     * Fires the selected row by calling performClick. Detached items are skipped, since the menu
     * may already be closing. For deep shortcuts the bubble text view is clicked when available.
     */
    private void triggerMenuItem(View item) {
        if (item == null) return;
        if (!item.isAttachedToWindow()) return;
        View clickTarget = item;
        if (deepShortcutClass != null && deepShortcutClass.isInstance(item)) {
            View bubble = deepBubbleText(item);
            if (bubble != null) clickTarget = bubble;
        }
        clickTarget.performClick();
    }

    /**
     * Tries the resolved haptic constant first. If the view reports it was not performed, or the
     * call throws, CLOCK_TICK is used instead.
     */
    private void performSelectionHaptic(View host) {
        if (host == null) return;
        try {
            if (!host.performHapticFeedback(linearHapticConstant)) {
                host.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            }
        } catch (RuntimeException ignored) {
            host.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        }
    }

    /**
     * Climbs the parent chain from the view to the nearest popup container. It returns null once
     * the chain leaves the view hierarchy.
     */
    private ViewGroup findOwnerPopup(View view) {
        Object current = view;
        while (current instanceof View) {
            View candidate = (View) current;
            if (popupContainerClass.isInstance(candidate) && candidate instanceof ViewGroup) {
                return (ViewGroup) candidate;
            }
            current = candidate.getParent();
        }
        return null;
    }

    /**
     * Gesture and drawing state for one popup. pressActive and dragging gate the touch hooks,
     * activeItem is the highlighted row, and pillAlpha with currentRect is exactly what the
     * background drawable paints.
     */
    private final class MenuState {
        final float originalOutlineRadius;
        final int touchSlop;
        /**
         * currentRect is the rectangle being drawn.
         */
        final RectF currentRect = new RectF();
        /**
         * startRect and targetRect are the endpoints of the move animation.
         */
        final RectF startRect = new RectF();
        final RectF targetRect = new RectF();
        /**
         * scratchRect is reused as the output of computePillBounds, so no rectangle is allocated
         * per touch event.
         */
        final RectF scratchRect = new RectF();

        float pillHeight;
        float edgeInset;
        float pillRadius;

        /**
         * pressActive runs from a down event until the gesture ends. dragging becomes true once
         * the popup has taken the gesture over for sliding selection.
         */
        boolean pressActive;
        boolean dragging;
        float downX;
        float downY;
        View pressStartItem;
        View activeItem;

        /**
         * pillVisible records whether the latest alpha target was above zero. pillAlpha is the
         * animated value actually used when drawing.
         */
        boolean pillVisible;
        float pillAlpha;
        ValueAnimator moveAnimator;
        ValueAnimator alphaAnimator;
        MenuPillBackgroundDrawable backgroundDrawable;
        LauncherContourRenderer pillRenderer;
        /**
         * Set after the first failed renderer construction, so construction is never retried and
         * the error is logged only once.
         */
        boolean rendererFailed;

        MenuState(ViewGroup popup, float originalOutlineRadius) {
            this.originalOutlineRadius = originalOutlineRadius;
            touchSlop = ViewConfiguration.get(popup.getContext()).getScaledTouchSlop();
            refreshMetrics(popup);
        }

        /**
         * Reads the launcher's item height and vertical padding dimensions by name from the
         * popup's own package. It falls back to 46 dp and 8 dp when a resource is missing or not
         * positive. The pill radius is half the height, making the ends fully round.
         */
        void refreshMetrics(ViewGroup popup) {
            Resources res = popup.getResources();
            String packageName = popup.getContext().getPackageName();
            float density = res.getDisplayMetrics().density;
            int sizeId = res.getIdentifier("shortcut_item_size", "dimen", packageName);
            float height = sizeId != 0 ? res.getDimension(sizeId) : density * 46f;
            if (height <= 0) height = density * 46f;
            int paddingId = res.getIdentifier("shortcut_padding_top_bottom", "dimen", packageName);
            float inset = paddingId != 0 ? res.getDimension(paddingId) : density * 8f;
            if (inset <= 0) inset = density * 8f;
            pillHeight = height;
            edgeInset = inset;
            pillRadius = height / 2f;
        }

        /**
         * Records the down point and selects the row under it without divider leniency. A new
         * press always starts out of drag mode.
         */
        void beginPress(ViewGroup popup, MotionEvent event) {
            refreshMetrics(popup);
            downX = event.getX();
            downY = event.getY();
            dragging = false;
            pressStartItem = findItemAt(popup, downX, downY, null, false);
            pressActive = true;
            // A down outside every row fades out any pill left from before. pressActive stays true
            // so a later slide onto a row can still select it.
            if (pressStartItem == null) {
                activeItem = null;
                animateAlpha(0f, FADE_OUT_DURATION_MS);
                return;
            }
            activeItem = pressStartItem;
            // The pill jumps straight to the first row and fades in, with no slide from wherever
            // it was last.
            if (computePillBounds(popup, activeItem, this, scratchRect)) {
                stopMoveAnimator();
                currentRect.set(scratchRect);
                targetRect.set(scratchRect);
                animateAlpha(1f, FADE_IN_DURATION_MS);
            }
        }

        /**
         * True once the finger has moved farther than the touch slop from the down point, or has
         * crossed onto a different row. With a 24 px slop, a 10 px move onto the next row still
         * counts.
         */
        boolean shouldInterceptMove(ViewGroup popup, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            if (Math.hypot(x - downX, y - downY) > touchSlop) return true;
            View item = findItemAt(popup, x, y, activeItem, true);
            return item != pressStartItem;
        }

        void enterDrag(ViewGroup popup, MotionEvent event) {
            dragging = true;
            updateHover(popup, event.getX(), event.getY());
        }

        /**
         * Handles events routed to the popup itself. MOVE before a drag returns true, so the
         * stream stays with the popup while the finger is still within the slop.
         */
        boolean handleTouchEvent(ViewGroup popup, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (!dragging) {
                        // Require movement past touch slop or onto another item before
                        // entering menu navigation.
                        if (!shouldInterceptMove(popup, event)) return true;
                        dragging = true;
                    }
                    updateHover(popup, event.getX(), event.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        // Without a drag, leave the release to the popup's own handling.
                        endWithoutTrigger();
                        return false;
                    }
                    // The final hover update makes the release position decide the item.
                    // activeItem is captured before endWithoutTrigger clears it, and the click
                    // fires only after the state is reset.
                    updateHover(popup, event.getX(), event.getY());
                    View triggered = activeItem;
                    endWithoutTrigger();
                    if (triggered != null) triggerMenuItem(triggered);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    endWithoutTrigger();
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Moves the highlight when the finger reaches a different row. Leaving every row, or a row
         * with no usable bounds, fades the pill out.
         */
        private void updateHover(ViewGroup popup, float x, float y) {
            View next = findItemAt(popup, x, y, activeItem, true);
            if (next == activeItem) return;
            // The pill slides only if it was clearly on screen. A threshold of 0.05 treats a
            // nearly faded pill as hidden, so it reappears in place rather than sliding from a
            // stale spot.
            boolean hadVisibleItem = activeItem != null && pillVisible && pillAlpha > 0.05f;
            activeItem = next;
            if (next == null) {
                animateAlpha(0f, FADE_OUT_DURATION_MS);
                return;
            }
            if (!computePillBounds(popup, next, this, scratchRect)) {
                animateAlpha(0f, FADE_OUT_DURATION_MS);
                return;
            }
            // Haptics fire only when a new row with valid bounds is selected, never for a move
            // within the same row.
            performSelectionHaptic(popup);
            if (hadVisibleItem && !currentRect.isEmpty()) {
                animateMoveTo(scratchRect);
                animateAlpha(1f, FADE_IN_DURATION_MS);
            } else {
                stopMoveAnimator();
                currentRect.set(scratchRect);
                targetRect.set(scratchRect);
                animateAlpha(1f, FADE_IN_DURATION_MS);
            }
        }

        /**
         * Re-aligns the pill with the active row after a layout or styling pass. It does nothing
         * without an active row.
         */
        void refreshCurrentPillBounds(ViewGroup popup) {
            if (activeItem == null || !computePillBounds(popup, activeItem, this, scratchRect)) {
                return;
            }
            // During a slide only the end point is moved, so the running animation bends toward
            // the new position instead of jumping.
            if (moveAnimator != null && moveAnimator.isRunning()) {
                targetRect.set(scratchRect);
            } else {
                currentRect.set(scratchRect);
                targetRect.set(scratchRect);
            }
            invalidate();
        }

        /**
         * Resets the gesture and fades the pill out without clicking anything. It is used on
         * release, cancel, close and drag start.
         */
        void endWithoutTrigger() {
            pressActive = false;
            dragging = false;
            pressStartItem = null;
            activeItem = null;
            animateAlpha(0f, FADE_OUT_DURATION_MS);
        }

        /**
         * Slides currentRect from its present position to the new target, interpolating each edge
         * on every frame.
         */
        private void animateMoveTo(RectF nextTarget) {
            stopMoveAnimator();
            // Starting from currentRect, not the old target, keeps a retargeted slide continuous
            // when it begins mid-animation.
            startRect.set(currentRect);
            targetRect.set(nextTarget);
            moveAnimator = ValueAnimator.ofFloat(0f, 1f);
            moveAnimator.setDuration(MOVE_DURATION_MS);
            moveAnimator.setInterpolator(MOVE_INTERPOLATOR);
            moveAnimator.addUpdateListener(anim -> {
                float t = (float) anim.getAnimatedValue();
                currentRect.set(
                        lerp(startRect.left, targetRect.left, t),
                        lerp(startRect.top, targetRect.top, t),
                        lerp(startRect.right, targetRect.right, t),
                        lerp(startRect.bottom, targetRect.bottom, t));
                invalidate();
            });
            moveAnimator.start();
        }

        /**
         * Fades from the current alpha so that reversing during a fade does not jump. pillVisible
         * is updated at once, before the animation runs.
         */
        private void animateAlpha(float target, long duration) {
            pillVisible = target > 0f;
            if (alphaAnimator != null) {
                alphaAnimator.cancel();
                alphaAnimator = null;
            }
            // Targets within 0.005 are set directly instead of starting a near-empty animator.
            if (Math.abs(pillAlpha - target) < 0.005f) {
                pillAlpha = target;
                invalidate();
                return;
            }
            alphaAnimator = ValueAnimator.ofFloat(pillAlpha, target);
            alphaAnimator.setDuration(duration);
            alphaAnimator.setInterpolator(MOVE_INTERPOLATOR);
            alphaAnimator.addUpdateListener(anim -> {
                pillAlpha = (float) anim.getAnimatedValue();
                invalidate();
            });
            alphaAnimator.start();
        }

        private void stopMoveAnimator() {
            if (moveAnimator != null) {
                moveAnimator.cancel();
                moveAnimator = null;
            }
        }

        /**
         * Unlike endWithoutTrigger, this drops the pill instantly with alpha 0 and no fade. It is
         * used on detach and restore, where no animation should keep running.
         */
        void cancelAnimations() {
            stopMoveAnimator();
            if (alphaAnimator != null) {
                alphaAnimator.cancel();
                alphaAnimator = null;
            }
            pressActive = false;
            dragging = false;
            pressStartItem = null;
            activeItem = null;
            pillAlpha = 0f;
            pillVisible = false;
        }

        /**
         * Redraws only through the wrapper drawable. Before wrapPopupBackground runs it does
         * nothing.
         */
        void invalidate() {
            if (backgroundDrawable != null) backgroundDrawable.invalidateSelf();
        }

        /**
         * Creates the contour renderer lazily on first draw. It returns null after a failure, and
         * the drawable then paints only the fill.
         */
        LauncherContourRenderer renderer(View host) {
            if (pillRenderer == null && !rendererFailed) {
                try {
                    pillRenderer = new LauncherContourRenderer(host);
                } catch (Exception | LinkageError e) {
                    rendererFailed = true;
                    log.accept("Cannot initialize launcher menu pill contour renderer", e);
                }
            }
            return pillRenderer;
        }
    }

    /**
     * Popup background that paints the original background and then the pill on top, still
     * underneath the popup's children. It holds the popup weakly.
     */
    private final class MenuPillBackgroundDrawable extends Drawable {
        private final WeakReference<ViewGroup> owner;
        final Drawable wrapped;
        final MenuState state;
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MenuPillBackgroundDrawable(ViewGroup popup, Drawable wrapped, MenuState state) {
            this.owner = new WeakReference<>(popup);
            this.wrapped = wrapped;
            this.state = state;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            if (wrapped != null) wrapped.setBounds(bounds);
        }

        /**
         * The wrapped background is always drawn. The pill is skipped when the popup is gone, the
         * feature is off, the pill is effectively transparent or its rect is empty.
         */
        @Override
        public void draw(Canvas canvas) {
            if (wrapped != null) wrapped.draw(canvas);
            ViewGroup host = owner.get();
            if (host == null || !enabled.getAsBoolean()) return;
            float alpha = state.pillAlpha;
            if (alpha <= 0.005f || state.currentRect.isEmpty()) return;

            boolean nightMode =
                    (host.getResources().getConfiguration().uiMode
                            & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                            == android.content.res.Configuration.UI_MODE_NIGHT_YES;
            // The fill is translucent white in night mode and translucent black otherwise. Its own
            // alpha is scaled by pillAlpha and clamped to the range 0 to 255.
            int fillColor = nightMode ? 0x20ffffff : 0x16000000;
            int fillAlpha = Math.max(0, Math.min(255, Math.round(Color.alpha(fillColor) * alpha)));
            fillPaint.setColor(Color.argb(
                    fillAlpha,
                    Color.red(fillColor),
                    Color.green(fillColor),
                    Color.blue(fillColor)));
            // The radius is capped at half the rectangle's shorter side, so a pill squeezed into a
            // short popup still has valid rounded corners.
            float radius = Math.min(state.pillRadius,
                    Math.min(state.currentRect.width(), state.currentRect.height()) / 2f);
            canvas.drawRoundRect(state.currentRect, radius, radius, fillPaint);

            LauncherContourRenderer renderer = state.renderer(host);
            if (renderer != null) {
                try {
                    renderer.draw(host, canvas, state.currentRect, radius, alpha, null);
                } catch (RuntimeException | LinkageError e) {
                    log.accept("Cannot draw launcher menu pill contour", e);
                }
            }
        }

        /**
         * Alpha and color filter are passed only to the wrapped background. The pill's paint is
         * not affected by them.
         */
        @Override public void setAlpha(int alpha) {
            if (wrapped != null) wrapped.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
            if (wrapped != null) wrapped.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return wrapped != null ? wrapped.getOpacity() : PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Sums getTop plus translationY from the view up to the ancestor, giving the view's visual top
     * in the ancestor's coordinates. If the ancestor is not in the chain, it sums up to the root.
     */
    private static float topInAncestor(View view, View ancestor) {
        float y = 0f;
        View cur = view;
        while (cur != null && cur != ancestor) {
            y += cur.getTop() + cur.getTranslationY();
            ViewParent parent = cur.getParent();
            cur = parent instanceof View ? (View) parent : null;
        }
        return y;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Reads a nonstandard static int field on HapticFeedbackConstants through the given loader. It
     * returns CLOCK_TICK when the field is absent or unreadable.
     */
    private static int resolveLinearHapticConstant(ClassLoader classLoader) {
        try {
            Class<?> constants =
                    classLoader.loadClass("android.view.HapticFeedbackConstants");
            return constants.getField("FLYME_SLIDE_HORIZONTAL").getInt(null);
        } catch (ReflectiveOperationException ignored) {
            return HapticFeedbackConstants.CLOCK_TICK;
        }
    }

    private static Class<?> optionalClass(ClassLoader classLoader, String name) {
        try {
            return classLoader.loadClass(name);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Searches the class and then each superclass for a declared method with exactly these
     * parameter types, and makes the first match accessible. It returns null when none exists.
     */
    private static Method optionalMethod(
            Class<?> type, String name, Class<?>... parameterTypes) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /**
     * Passes every method declared directly on the type whose name is in the list, including all
     * overloads. Names that are not declared are skipped silently.
     */
    private static void deoptimizeIfPresent(
            Class<?> type, Consumer<Method> deoptimize, String... methodNames) {
        for (Method method : type.getDeclaredMethods()) {
            String methodName = method.getName();
            for (String target : methodNames) {
                if (methodName.equals(target)) {
                    deoptimize.accept(method);
                    break;
                }
            }
        }
    }
}
