/*
 * Keeps a notification card's background drawable fully opaque while its live-blur alpha is
 * updated, but only when the card sits in an expanded, classic-mode stack that is neither on the
 * keyguard nor filtered. The updateLiveBlurAlpha hook marks the card in a thread-local for the
 * duration of the original call. The setDrawableAlpha hook, reached during that call, then resets
 * the stored alpha and the non-blur drawable to 255. The constructor resolves every reflective
 * member up front, so a missing member makes construction fail before any hook is installed.
 */
package dev.ralrolio.flymemod;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class NotificationBackgroundFadeHooks {

    private final Class<?> stackClass;
    private final Field shadeInteractor;
    private final Field expanded;
    private final Method classicsMode;
    private final Method stateFlowValue;
    private final Method onKeyguard;
    private final Method filterMode;
    private final Field drawableAlpha;
    private final Field background;
    private final Class<?> liveBlurClass;
    /**
     * Holds the card whose live-blur update is in progress on this thread; setDrawableAlpha acts
     * only while it matches.
     */
    private final ThreadLocal<View> updatingLiveBlur = new ThreadLocal<>();

    NotificationBackgroundFadeHooks(ClassLoader loader) throws ReflectiveOperationException {
        stackClass = loader.loadClass(
            "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout");
        shadeInteractor = stackClass.getField("mShadeInteractor");
        expanded = stackClass.getField("mIsExpanded");
        classicsMode = shadeInteractor.getType().getMethod("isClassicsMode");
        stateFlowValue = loader.loadClass("kotlinx.coroutines.flow.StateFlow").getMethod("getValue");
        onKeyguard = stackClass.getMethod("onKeyguard");
        filterMode = stackClass.getMethod("isFilterStackLayout");

        var cardClass = loader.loadClass(
            "com.android.systemui.statusbar.notification.row.NotificationBackgroundView");
        // Both lookups exist only to fail construction early if these methods are missing; their
        // results are not kept.
        cardClass.getDeclaredMethod("updateLiveBlurAlpha", int.class);
        cardClass.getDeclaredMethod("setDrawableAlpha", int.class);
        drawableAlpha = cardClass.getField("mDrawableAlpha");
        background = cardClass.getField("mBackground");
        liveBlurClass = loader.loadClass("com.android.internal.graphics.drawable.BackgroundBlurDrawable");
    }

    void install(SignalHooks.Installer installer) {
        String cardClass = background.getDeclaringClass().getName();
        installer.hook(cardClass, "updateLiveBlurAlpha",
            c -> {
                View card = (View) c.getThisObject();
                if (!merged(card)) return c.proceed();
                View previous = updatingLiveBlur.get();
                updatingLiveBlur.set(card);
                try {
                    return c.proceed();
                } finally {
                    // The previous marker is restored, so nested updates on other cards leave the
                    // outer card marked.
                    if (previous == null) updatingLiveBlur.remove();
                    else updatingLiveBlur.set(previous);
                }
            }, int.class);
        installer.hook(cardClass, "setDrawableAlpha",
            c -> {
                Object result = c.proceed();
                View card = (View) c.getThisObject();
                // An identity check, so calls outside an update of this very card keep the alpha
                // they were given.
                if (updatingLiveBlur.get() != card) return result;
                drawableAlpha.setInt(card, 255);
                Object drawable = background.get(card);
                // A live-blur drawable is left at whatever alpha the original call set.
                if (drawable instanceof Drawable d && !liveBlurClass.isInstance(drawable)) {
                    d.setAlpha(255);
                }
                return result;
            }, int.class);
    }

    /**
     * Walks up the parents to the nearest stack layout and applies its state checks; a card with
     * no such ancestor is not merged.
     */
    private boolean merged(View card) throws ReflectiveOperationException {
        View current = card;
        while (current != null) {
            if (stackClass.isInstance(current)) {
                return expanded.getBoolean(current)
                    && !Boolean.TRUE.equals(onKeyguard.invoke(current))
                    && !Boolean.TRUE.equals(filterMode.invoke(current))
                    && Boolean.TRUE.equals(
                        stateFlowValue.invoke(classicsMode.invoke(shadeInteractor.get(current))));
            }
            var parent = current.getParent();
            current = parent instanceof View p ? p : null;
        }
        return false;
    }
}
