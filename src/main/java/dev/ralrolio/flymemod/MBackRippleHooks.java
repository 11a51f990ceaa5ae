/*
 * Enlarges the ripple of the Flyme back button in the navigation bar and widens the areas it may
 * draw into so the larger ripple is not cut off. The getRippleSize hook lets KeyButtonRipple
 * compute its native size and then replaces it with a size derived from the configured gesture bar
 * width. The getDrawableRenderNode hook re-records the hardware ripple into a render node whose
 * bounds are extended along the long axis. Per-view State objects, created on attach or resource
 * updates and tracked in a weak map, keep the view's clip bounds extended and turn off child and
 * padding clipping on ancestors up to the navigation bar. refresh() reapplies all of this after
 * the width settings change.
 */
package dev.ralrolio.flymemod;

import android.graphics.RenderNode;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

final class MBackRippleHooks {

    private static final String BUTTON = "com.flyme.systemui.navigationbar.MBackButtonView";
    /**
     * Factor applied to the ripple size in clippingBounds, so the extended bounds leave room for a
     * ripple up to 1.35 times that size.
     */
    private static final float PRESSED_SCALE = 1.35F;
    private final Field ripple;
    private final Field radius;
    private final Method enterHardware;
    private final Method drawSoftware;
    private final Class<?> navigationBar;
    private final Class<?> button;
    private final Field maxWidth;
    private final Field target;
    private final BooleanSupplier widthEnabled;
    private final IntSupplier widthDp;
    private final BiConsumer<String, Throwable> log;
    /**
     * Keys are weak, so an entry disappears when its button view is collected. Values are weak
     * too, but a registered State is also held by the view's own listener lists, and observe()
     * creates a new State if the old one is gone.
     */
    private final Map<View, WeakReference<State>> states = new WeakHashMap<>();

    MBackRippleHooks(ClassLoader loader, BooleanSupplier widthEnabled,
            IntSupplier widthDp, BiConsumer<String, Throwable> log)
            throws ReflectiveOperationException {
        this.log = log;
        this.widthEnabled = widthEnabled;
        this.widthDp = widthDp;

        button = loader.loadClass(BUTTON);
        ripple = button.getField("mRipple");
        radius = button.getField("mRadius");

        Class<?> rippleClass = loader.loadClass(
                "com.android.systemui.shared.navigationbar.KeyButtonRipple");
        maxWidth = rippleClass.getField("mMaxWidth");
        target = rippleClass.getField("mTargetView");
        // Fail early if hooked methods are missing.
        rippleClass.getDeclaredMethod("getRippleSize");
        enterHardware = rippleClass.getDeclaredMethod("enterHardware");
        drawSoftware = rippleClass.getDeclaredMethod("drawSoftware",
                android.graphics.Canvas.class);

        navigationBar = loader.loadClass(
                "com.android.systemui.navigationbar.views.NavigationBarView");

        // These lookups only make the constructor fail early; the results are not kept.
        button.getDeclaredMethod("onAttachedToWindow");
        button.getDeclaredMethod("updateResources");
        View.class.getDeclaredMethod("getDrawableRenderNode",
                android.graphics.drawable.Drawable.class, RenderNode.class);
    }

    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize) {
        installer.hook(
                "com.android.systemui.shared.navigationbar.KeyButtonRipple",
                "getRippleSize", chain -> {
            // The original method always runs first. Its result is returned unchanged for ripples
            // whose target view is not the back button.
            int nativeSize = (int) chain.proceed();
            Object view = target.get(chain.getThisObject());
            if (!button.isInstance(view)) {
                return nativeSize;
            }
            return rippleSize((View) view, nativeSize);
        });

        // enterHardware and drawSoftware are resolved only to be handed to the deoptimize
        // callback; they are never invoked here.
        deoptimize.accept(enterHardware);
        deoptimize.accept(drawSoftware);

        // Re-record the ripple render node with bounds wide enough for the enlarged ripple.
        installer.hook("android.view.View", "getDrawableRenderNode", chain -> {
            RenderNode node = (RenderNode) chain.proceed();
            if (node == null || !widthEnabled.getAsBoolean()) {
                return node;
            }
            View view = (View) chain.getThisObject();
            Object drawable = chain.getArg(0);
            if (!button.isInstance(view) || drawable != ripple.get(view)) {
                return node;
            }

            Drawable hardwareRipple = (Drawable) drawable;
            android.graphics.Rect bounds = hardwareRipple.getBounds();
            // Native size is the longer side of the bounds, capped by mMaxWidth. For example,
            // 150x48 bounds with mMaxWidth 120 give 120.
            int nativeSize = Math.min(
                    Math.max(bounds.width(), bounds.height()),
                    maxWidth.getInt(drawable));
            android.graphics.Rect clip = clippingBounds(
                    bounds.width(), bounds.height(),
                    rippleSize(view, nativeSize));
            // If the extended bounds equal the drawable bounds, the ripple already fits, and the
            // node from the original method is returned without re-recording.
            if (clip.left == 0 && clip.top == 0
                    && clip.right == bounds.width()
                    && clip.bottom == bounds.height()) {
                return node;
            }

            android.graphics.RecordingCanvas canvas =
                    node.beginRecording(clip.width(), clip.height());
            // The translation shifts drawing so that the drawable's bounds origin lands inside the
            // larger node. For example, with bounds.left 0 and clip.left -8, the ripple is drawn 8
            // pixels in, and setPosition below places the node at -8.
            canvas.translate(-bounds.left - clip.left, -bounds.top - clip.top);
            try {
                hardwareRipple.draw(canvas);
            } finally {
                node.endRecording();
            }
            node.setPosition(bounds.left + clip.left, bounds.top + clip.top,
                    bounds.left + clip.right, bounds.top + clip.bottom);
            // Without this, the node would clip drawing to its own position rect.
            node.setClipToBounds(false);
            return node;
        }, android.graphics.drawable.Drawable.class, RenderNode.class);

        // Unlike the lookups in the constructor, a missing drawBackground is only logged, and
        // installation continues.
        try {
            deoptimize.accept(View.class.getDeclaredMethod("drawBackground",
                    android.graphics.Canvas.class));
        } catch (NoSuchMethodException error) {
            log.accept("Cannot deoptimize mBack background recording", error);
        }

        // Attaching registers (or reuses) this view's State and applies the extended clip right
        // after the original attach work.
        installer.hook(BUTTON, "onAttachedToWindow", chain -> {
            Object result = chain.proceed();
            observe((View) chain.getThisObject()).update();
            return result;
        });
        // Detached views are skipped here. Their State is created on the next attach, and update()
        // does nothing while a view is detached anyway.
        installer.hook(BUTTON, "updateResources", chain -> {
            Object result = chain.proceed();
            View view = (View) chain.getThisObject();
            if (view.isAttachedToWindow()) {
                observe(view).update();
            }
            return result;
        });
    }

    /**
     * Returns the native size when the feature is off or the view has no size yet. Otherwise it
     * converts the configured width to pixels using the display density and passes it, the view's
     * shorter side and the diameter (twice mRadius) to GestureBarGeometry.
     */
    private int rippleSize(View view, int nativeSize)
            throws IllegalAccessException {
        if (!widthEnabled.getAsBoolean()
                || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return nativeSize;
        }
        float width = ModuleSettings.gestureBarWidth(widthDp.getAsInt()) *
                view.getResources().getDisplayMetrics().density;
        return GestureBarGeometry.rippleSize(nativeSize, width,
                Math.min(view.getWidth(), view.getHeight()),
                radius.getInt(view) * 2F);
    }

    /**
     * For every State still alive, this recomputes the clip and invalidates the view so its ripple
     * node is recorded again. Entries whose State was collected are skipped.
     */
    void refresh() {
        for (WeakReference<State> reference : states.values()) {
            State state = reference.get();
            if (state == null) {
                continue;
            }
            state.update();
            View view = state.owner.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }

    /**
     * Keeps at most one live State per view. When the view is already attached,
     * onViewAttachedToWindow is called directly, because the listener added here only fires on
     * later attaches.
     */
    private State observe(View view) {
        WeakReference<State> reference = states.get(view);
        State state = reference == null ? null : reference.get();
        if (state == null) {
            state = new State(view);
            states.put(view, new WeakReference<>(state));
            view.addOnAttachStateChangeListener(state);
            if (view.isAttachedToWindow()) {
                state.onViewAttachedToWindow(view);
            }
        }
        return state;
    }

    // Extends the view bounds along its long axis so the pressed ripple is not cut off.
    static android.graphics.Rect clippingBounds(int width, int height,
            int rippleSize) {
        // The extended rect grows the long side by half the overflow on each end. For example,
        // with width 120, height 40 and rippleSize 100: 100*1.35=135, (135-120)/2=7.5, which
        // rounds up to 8, giving (-8,0,128,40). With rippleSize 80, 108 is less than 120, so extra
        // is clamped to 0 and the bounds are unchanged.
        boolean horizontal = width > height;
        int extent = horizontal ? width : height;
        int extra = Math.max(0, (int) Math.ceil((rippleSize * PRESSED_SCALE
                - extent) / 2F));
        return horizontal
                ? new android.graphics.Rect(-extra, 0, width + extra, height)
                : new android.graphics.Rect(0, -extra, width, height + extra);
    }

    /**
     * Tracks one button. originalClip is captured at attach so detach can restore it. appliedClip
     * is the last clip this code set. failed stops further attempts after an error until the next
     * detach.
     */
    private final class State implements View.OnAttachStateChangeListener,
            View.OnLayoutChangeListener {
        final WeakReference<View> owner;
        android.graphics.Rect originalClip;
        android.graphics.Rect appliedClip;
        boolean failed;

        State(View view) {
            owner = new WeakReference<>(view);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            android.graphics.Rect current = view.getClipBounds();
            // The attach hook may already have applied the extended clip; keep the earlier original.
            if (appliedClip == null || !appliedClip.equals(current)) {
                originalClip = current;
            }
            view.addOnLayoutChangeListener(this);
            update();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            view.removeOnLayoutChangeListener(this);
            // The original clip is restored only if the view still carries the clip set here, so a
            // clip set by other code in the meantime is kept.
            if (appliedClip != null && appliedClip.equals(view.getClipBounds())) {
                view.setClipBounds(originalClip);
            }
            appliedClip = null;
            // Clearing failed lets the next attach try again.
            failed = false;
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right,
                int bottom, int oldLeft, int oldTop, int oldRight,
                int oldBottom) {
            update();
        }

        void update() {
            View view = owner.get();
            if (view == null || failed || !view.isAttachedToWindow()
                    || view.getWidth() <= 0 || view.getHeight() <= 0) {
                return;
            }
            try {
                Object drawable = MBackRippleHooks.this.ripple.get(view);
                if (drawable == null) {
                    return;
                }
                int nativeSize = Math.min(
                        Math.max(view.getWidth(), view.getHeight()),
                        MBackRippleHooks.this.maxWidth.getInt(drawable));
                android.graphics.Rect clip = clippingBounds(
                        view.getWidth(), view.getHeight(),
                        MBackRippleHooks.this.rippleSize(view, nativeSize));
                // The result is merged with the clip that existed at attach time: along the long
                // axis the union is taken, and the short axis keeps the original. For example, a
                // horizontal view with clip (-8,0,128,40) and original (0,2,120,38) becomes
                // (-8,2,128,38).
                if (originalClip != null) {
                    if (view.getWidth() > view.getHeight()) {
                        clip.left = Math.min(clip.left, originalClip.left);
                        clip.right = Math.max(clip.right, originalClip.right);
                        clip.top = originalClip.top;
                        clip.bottom = originalClip.bottom;
                    } else {
                        clip.top = Math.min(clip.top, originalClip.top);
                        clip.bottom = Math.max(clip.bottom, originalClip.bottom);
                        clip.left = originalClip.left;
                        clip.right = originalClip.right;
                    }
                }
                // Disable clipping on ancestors up to the navigation bar.
                android.view.ViewParent parent = view.getParent();
                // The walk stops after the first NavigationBarView, including it, or at the first
                // parent that is not a ViewGroup. The flags are only ever cleared here, never
                // restored.
                while (parent instanceof android.view.ViewGroup) {
                    android.view.ViewGroup group =
                            (android.view.ViewGroup) parent;
                    if (group.getClipChildren()) {
                        group.setClipChildren(false);
                    }
                    if (group.getClipToPadding()) {
                        group.setClipToPadding(false);
                    }
                    if (MBackRippleHooks.this.navigationBar.isInstance(group)) {
                        break;
                    }
                    parent = group.getParent();
                }
                // The clip is set again the first time, when the computed clip changes, or when
                // the view's current clip no longer matches it.
                if (appliedClip == null || !clip.equals(appliedClip)
                        || !clip.equals(view.getClipBounds())) {
                    view.setClipBounds(clip);
                    appliedClip = clip;
                }
            } catch (IllegalAccessException | RuntimeException error) {
                // Once set, failed makes every later update() return early until the view
                // detaches.
                failed = true;
                MBackRippleHooks.this.log.accept(
                        "Cannot expand mBack ripple clipping", error);
            }
        }
    }
}
