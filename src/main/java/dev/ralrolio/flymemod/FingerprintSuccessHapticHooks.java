/*
 * Adds a haptic pulse after a successful fingerprint authentication in the fingerprint client,
 * gated by the "fingerprint_success_haptic" preference. install reads that flag into a volatile
 * field and registers a single change listener that keeps it current. It then resolves the client
 * methods reflectively, pre-fetches the effect through VibrationEffect.get(int, boolean), and
 * hooks the three-argument onAuthenticated. The hook lets the original run first, then vibrates
 * with hardware-feedback usage only when the flag, the boolean argument and wasAuthSuccessful all
 * agree. Errors inside the hook are logged, and the original result is always returned.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class FingerprintSuccessHapticHooks {
    // Flyme OS vibration effect id used for fingerprint success feedback.
    private static final int OS_EFFECT_SUCCESS = 31025;
    private static final VibrationAttributes CACHED_ATTRIBUTES =
            new VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_HARDWARE_FEEDBACK).build();
    /**
     * Static, so repeated install calls register the listener only once, and the field keeps it
     * reachable for as long as the class is loaded.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Written by the preference listener and read inside the hook, which may run on different
     * threads, hence volatile.
     */
    private static volatile boolean enabled;
    /**
     * Null until a lookup succeeds; concurrent first uses at worst repeat the lookup and store
     * equal effects.
     */
    private static volatile VibrationEffect cachedEffect;

    static void install(ClassLoader cl, SharedPreferences prefs, SignalHooks.Installer installer,
                        Consumer<Method> deoptimizer, BiConsumer<String, Throwable> logger)
            throws ReflectiveOperationException {
        enabled = prefs.getBoolean("fingerprint_success_haptic", false);
        // Later install calls refresh enabled but keep the listener bound to the preferences
        // object from the first call.
        if (listener == null) {
            listener = (sharedPreferences, key) -> {
                // A null key is delivered when the preferences are cleared, so the flag is re-read
                // in that case as well.
                if (key == null || "fingerprint_success_haptic".equals(key)) {
                    enabled = sharedPreferences.getBoolean("fingerprint_success_haptic", false);
                }
            };
            prefs.registerOnSharedPreferenceChangeListener(listener);
        }

        Class<?> identifierClass = cl.loadClass(
                "android.hardware.biometrics.BiometricAuthenticator$Identifier");
        Class<?> clientClass = cl.loadClass(
                "com.android.server.biometrics.sensors.fingerprint.aidl.FingerprintAuthenticationClient");

        Method wasAuthSuccessful = clientClass.getMethod("wasAuthSuccessful");
        Method getContext = clientClass.getMethod("getContext");
        Method getOsEffect = VibrationEffect.class.getMethod(
                "get", int.class, boolean.class);
        try {
            // Static method, so it is invoked with a null receiver.
            cachedEffect = (VibrationEffect) getOsEffect.invoke(null, OS_EFFECT_SUCCESS, false);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Resolved lazily on the first successful authentication.
        }
        // The exact parameter types given here and to hook select the three-argument overload
        // only.
        deoptimizer.accept(clientClass.getDeclaredMethod(
                "onAuthenticated", identifierClass, boolean.class, ArrayList.class));
        installer.hook(clientClass.getName(), "onAuthenticated", chain -> {
            Object result = chain.proceed();
            // Argument 1 is the boolean passed to onAuthenticated; both it and wasAuthSuccessful
            // must be exactly TRUE, so null or false skips the feedback.
            if (enabled && Boolean.TRUE.equals(chain.getArg(1)) && Boolean.TRUE.equals(
                    wasAuthSuccessful.invoke(chain.getThisObject()))) {
                try {
                    Context context = (Context) getContext.invoke(chain.getThisObject());
                    Vibrator vibrator = context.getSystemService(Vibrator.class);
                    // Devices without a vibrator are skipped silently rather than logged.
                    if (vibrator != null && vibrator.hasVibrator()) {
                        VibrationEffect effect = cachedEffect;
                        if (effect == null) {
                            effect = (VibrationEffect) getOsEffect.invoke(null, OS_EFFECT_SUCCESS, false);
                            cachedEffect = effect;
                        }
                        vibrator.vibrate(effect, CACHED_ATTRIBUTES);
                    }
                } catch (ReflectiveOperationException | RuntimeException error) {
                    logger.accept("Cannot play fingerprint success haptic feedback", error);
                }
            }
            return result;
        }, identifierClass, boolean.class, ArrayList.class);
        // Logged with a null throwable once the hook is in place.
        logger.accept("Fingerprint success feedback installed: effect="
                + OS_EFFECT_SUCCESS + ", fallback=false", null);
    }
}
