/*
 * Hooks both automatic brightness strategy methods so that, when the offset preference is on,
 * their result is shifted by a set percentage. The shift applies only while auto brightness is
 * enabled, no temporary adjustment is set, and the controller reports the display on with a policy
 * other than 1. The reset callback is given three display methods before the hooks are installed.
 */
package dev.ralrolio.flymemod;

import android.content.SharedPreferences;
import android.view.Display;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;

final class AutoBrightnessOffsetHooks {
    static void install(ClassLoader classLoader, SharedPreferences preferences,
                        SignalHooks.Installer installer, Consumer<Method> reset)
            throws ReflectiveOperationException {
        Class<?> controllerClass = classLoader.loadClass(
                "com.android.server.display.AutomaticBrightnessController");
        // Both fields belong to AutomaticBrightnessController and are read from the object held in
        // each strategy's mAutomaticBrightnessController field.
        Field displayState = controllerClass.getDeclaredField("mDisplayState");
        Field displayPolicy = controllerClass.getDeclaredField("mDisplayPolicy");
        displayState.setAccessible(true);
        displayPolicy.setAccessible(true);
        Class<?> eventClass = classLoader.loadClass(
                "com.android.server.display.brightness.BrightnessEvent");
        Class<?> strategy2Class = classLoader.loadClass(
                "com.android.server.display.brightness.strategy.AutomaticBrightnessStrategy2");
        Class<?> strategyClass = classLoader.loadClass(
                "com.android.server.display.brightness.strategy.AutomaticBrightnessStrategy");
        Method strategy2 = strategy2Class.getDeclaredMethod(
                "getAutomaticScreenBrightness", eventClass);
        Method strategy = strategyClass.getDeclaredMethod(
                "getAutomaticScreenBrightness", eventClass, boolean.class);
        Field controller2 = strategy2Class.getDeclaredField("mAutomaticBrightnessController");
        Field strategyController = strategyClass.getDeclaredField("mAutomaticBrightnessController");
        controller2.setAccessible(true);
        strategyController.setAccessible(true);
        reset.accept(classLoader.loadClass("com.android.server.display.DisplayPowerController")
                .getDeclaredMethod("updatePowerState"));
        reset.accept(strategyClass.getDeclaredMethod("isAutoBrightnessValid"));
        reset.accept(strategyClass.getDeclaredMethod("updateBrightness",
                classLoader.loadClass("com.android.server.display.brightness.StrategyExecutionRequest")));
        hook(strategy2, controller2, displayState, displayPolicy, preferences, installer);
        hook(strategy, strategyController, displayState, displayPolicy, preferences, installer);
    }

    private static void hook(Method method, Field controllerField, Field displayState,
                             Field displayPolicy, SharedPreferences preferences,
                             SignalHooks.Installer installer)
            throws ReflectiveOperationException {
        Class<?> declaringClass = method.getDeclaringClass();
        // Each strategy class has its own copies of these fields, so they are looked up on the
        // class that declares the hooked method.
        Field enabled = declaringClass.getDeclaredField("mIsAutoBrightnessEnabled");
        Field temporaryOffset = declaringClass.getDeclaredField("mTemporaryAutoBrightnessAdjustment");
        enabled.setAccessible(true);
        temporaryOffset.setAccessible(true);
        // The hook uses the method's own parameter types, so one helper covers both signatures,
        // one taking an event and one taking an event and a boolean.
        installer.hook(method.getDeclaringClass().getName(), method.getName(), chain -> {
            Object brightness = chain.proceed();
            if (!preferences.getBoolean("auto_brightness_offset_enabled", false))
                return brightness;
            Object strategy = chain.getThisObject();
            // A temporary adjustment that is not NaN leaves the original value untouched.
            if (!enabled.getBoolean(strategy) || !Float.isNaN(temporaryOffset.getFloat(strategy)))
                return brightness;
            Object controller = controllerField.get(strategy);
            if (controller == null || displayState.getInt(controller) != Display.STATE_ON
                    || displayPolicy.getInt(controller) == 1)
                return brightness;
            // The offset defaults to 10 percent when no value is stored.
            return offset((float) brightness, preferences.getInt(
                    "auto_brightness_offset", 10));
        }, method.getParameterTypes());
    }

    /**
     * Values that are not finite or fall outside 0 to 1 are returned unchanged; otherwise 0.4 with
     * 10 gives 0.5, 80 is clamped to 50 so 0.4 gives 0.9, -50 is clamped to -30, and 0.95 with 10
     * is capped at 1.
     */
    static float offset(float automatic, int percent) {
        if (!Float.isFinite(automatic) || automatic < 0 || automatic > 1) return automatic;
        int clamped = Math.max(-30, Math.min(50, percent));
        return Math.max(0, Math.min(1, automatic + clamped / 100f));
    }
}
