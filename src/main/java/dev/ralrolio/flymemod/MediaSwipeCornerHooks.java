/*
 * Rounds the corners of the media carousel's scroll view by wrapping its outline provider. After
 * any of several scroll-handler methods that can change clipping, translation or bounds, the hook
 * refreshes settings and updates a State kept per view. That State installs a CornerOutline over
 * the view's current provider and invalidates the outline when the radius changes. CornerOutline
 * lets the native provider compute the outline and then replaces a rectangular result with a
 * rounded path. The native provider is put back on detach or when the radius is not usable, and
 * refresh re-applies every live State.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

final class MediaSwipeCornerHooks {
    private static final String HANDLER =
            "com.android.systemui.media.controls.ui.view.MediaCarouselScrollHandler";

    private final Class<?> handler;
    private final Field scrollView;
    private final Consumer<Context> settings;
    private final ToDoubleFunction<View> radius;
    /**
     * Keys are weak, and so are the values; a State stays alive because the view holds it strongly
     * as its attach-state listener.
     */
    private final Map<View, WeakReference<State>> states = new WeakHashMap<>();

    MediaSwipeCornerHooks(ClassLoader classLoader, Consumer<Context> settings,
            ToDoubleFunction<View> radius) throws ReflectiveOperationException {
        handler = classLoader.loadClass(HANDLER);
        // getField finds only public fields, inherited ones included.
        scrollView = handler.getField("scrollView");
        this.settings = settings;
        this.radius = radius;
    }

    void install(SignalHooks.Installer hook) {
        String[] transitionNames = {
                "updateClipToOutline", "setContentTranslation",
                "onMediaScrollingChanged", "setCarouselBounds", "onSettingsButtonUpdated"
        };
        // Every overload of each name is hooked with its own parameter types; a name the class
        // does not declare simply gets no hook.
        for (String name : transitionNames) {
            for (Method method : handler.getDeclaredMethods()) {
                if (!method.getName().equals(name)) {
                    continue;
                }
                hook.hook(HANDLER, name, chain -> {
                    Object result = chain.proceed();
                    View swipeView = (View) scrollView.get(chain.getThisObject());
                    settings.accept(swipeView.getContext());
                    observe(swipeView).update();
                    return result;
                }, method.getParameterTypes());
            }
        }
    }

    private State observe(View swipeView) {
        WeakReference<State> reference = states.get(swipeView);
        State state = reference == null ? null : reference.get();
        // A State is registered as an attach listener only when it is created, so repeated updates
        // never add duplicate listeners.
        if (state == null) {
            state = new State(swipeView);
            states.put(swipeView, new WeakReference<>(state));
            swipeView.addOnAttachStateChangeListener(state);
        }
        return state;
    }

    void refresh() {
        for (WeakReference<State> reference : new ArrayList<>(states.values())) {
            State state = reference.get();
            if (state != null) {
                state.update();
            }
        }
    }

    private final class State implements View.OnAttachStateChangeListener {
        final WeakReference<View> owner;
        CornerOutline outline;
        float appliedRadius = Float.NaN;

        State(View swipeView) {
            owner = new WeakReference<>(swipeView);
        }

        void update() {
            View swipeView = owner.get();
            if (swipeView == null) {
                return;
            }
            float cornerRadius = (float) radius.applyAsDouble(swipeView);
            // A NaN, infinite or negative radius from the supplier turns the rounding off for this
            // view.
            if (!Float.isFinite(cornerRadius) || cornerRadius < 0) {
                restore(swipeView);
                return;
            }
            // The outline is rewrapped when another provider has replaced it; nested
            // CornerOutlines are unwrapped down to the innermost native provider so wrappers never
            // stack, and with no provider at all the view is left untouched.
            if (outline == null || swipeView.getOutlineProvider() != outline) {
                ViewOutlineProvider provider = swipeView.getOutlineProvider();
                while (provider instanceof CornerOutline) {
                    provider = ((CornerOutline) provider).nativeProvider;
                }
                if (provider == null) {
                    return;
                }
                outline = new CornerOutline(provider, radius);
                swipeView.setOutlineProvider(outline);
                // NaN never equals any radius, so the check below always invalidates a freshly
                // installed wrapper.
                appliedRadius = Float.NaN;
            }
            // CornerOutline reads the radius itself on each getOutline, so all that is needed here
            // is an invalidation when the value changes.
            if (cornerRadius != appliedRadius) {
                appliedRadius = cornerRadius;
                swipeView.invalidateOutline();
            }
        }

        private void restore(View swipeView) {
            // The native provider is put back only if this wrapper is still installed; a provider
            // set by someone else is left alone.
            if (outline != null && swipeView.getOutlineProvider() == outline) {
                swipeView.setOutlineProvider(outline.nativeProvider);
                swipeView.invalidateOutline();
            }
            outline = null;
            appliedRadius = Float.NaN;
        }

        @Override
        public void onViewAttachedToWindow(View swipeView) {
            update();
        }

        @Override
        public void onViewDetachedFromWindow(View swipeView) {
            restore(swipeView);
        }
    }

    private static final class CornerOutline extends ViewOutlineProvider {
        final ViewOutlineProvider nativeProvider;
        final ToDoubleFunction<View> radius;
        final Rect bounds = new Rect();
        final NotificationCornerPath shape = new NotificationCornerPath();
        boolean drawing;

        CornerOutline(ViewOutlineProvider nativeProvider, ToDoubleFunction<View> radius) {
            this.nativeProvider = nativeProvider;
            this.radius = radius;
        }

        @Override
        public void getOutline(View swipeView, Outline outline) {
            // A re-entrant call made while the native provider is still computing gets an empty
            // outline instead of recursing.
            if (drawing) {
                outline.setEmpty();
                return;
            }
            drawing = true;
            try {
                nativeProvider.getOutline(swipeView, outline);
                float cornerRadius = (float) radius.applyAsDouble(swipeView);
                // getRect returns false for outlines that are not rectangles, so those pass
                // through unchanged; a rectangular one is replaced by a path built from its
                // bounds, with the same radius given for both corner arguments.
                if (Float.isFinite(cornerRadius) && cornerRadius >= 0
                        && outline.getRect(bounds)) {
                    outline.setPath(shape.update(bounds.left, bounds.top, bounds.right, bounds.bottom,
                            cornerRadius, cornerRadius));
                }
            } finally {
                drawing = false;
            }
        }
    }
}
