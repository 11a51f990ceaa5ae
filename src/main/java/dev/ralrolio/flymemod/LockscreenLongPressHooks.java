/*
 * Hooks the notification panel's long-press handler so every long press first passes the panel
 * view's Context to the settings consumer, then drops the press when the feature is enabled and
 * the keyguard is showing.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class LockscreenLongPressHooks {

    private static final String PANEL = "com.android.systemui.shade.NotificationPanelViewController";

    private final Consumer<Context> settings;

    private final BooleanSupplier enabled;

    private final Field view;
    private final Method isKeyguardShowing;

    LockscreenLongPressHooks(ClassLoader loader,
            Consumer<Context> settings, BooleanSupplier enabled) throws ReflectiveOperationException {
        Class<?> panel = loader.loadClass(PANEL);
        // Fail early if the hooked method is missing.
        panel.getDeclaredMethod("onLongPress", android.view.MotionEvent.class);
        // Both members are resolved once here, so a missing one throws from the constructor
        // instead of on the first long press.
        view = panel.getDeclaredField("mView");
        view.setAccessible(true);
        isKeyguardShowing = panel.getDeclaredMethod("isKeyguardShowing");
        this.settings = settings;
        this.enabled = enabled;
    }

    void install(SignalHooks.Installer installer) {
        installer.hook(PANEL, "onLongPress", chain -> {
            Object panel = chain.getThisObject();
            // This runs before the enabled check, so the consumer gets the Context even for
            // presses that are passed through.
            settings.accept(((View) view.get(panel)).getContext());
            // Swallow the long press while the keyguard is showing.
            if (enabled.getAsBoolean() && (Boolean) isKeyguardShowing.invoke(panel)) {
                // Returning without calling proceed means the original onLongPress never runs for
                // this event.
                return null;
            }
            return chain.proceed();
        }, android.view.MotionEvent.class);
    }

}
