/*
 * Suppresses the fingerprint press-down animation in the system UI and hides its switch in
 * Settings, both controlled by a BooleanSupplier that is read on every call so a change takes
 * effect without reinstalling. In the system UI, the animation view's start method is redirected
 * to its stop method, and the left and right show methods on the keyguard view make that side's
 * animation view transparent instead of running. Those show methods, and the same-named methods in
 * four controller classes, are passed to the deoptimize consumer. Any failed lookup throws out of
 * the install method, so only the hooks placed before that point stay active.
 */
package dev.ralrolio.flymemod;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class FingerprintAnimationHooks {
    private static final String VIEW = "com.android.systemui.biometrics.UdfpsKeyguardViewLegacy";
    private static final String ANIMATION = "com.flyme.systemui.biometrics.FlymeFpAuthAnimView";

    static void installSystemUi(ClassLoader cl, SignalHooks.Installer installer,
                                Consumer<Method> deoptimize, BooleanSupplier disableAnimation) throws ReflectiveOperationException {
        Class<?> animationClass = cl.loadClass(ANIMATION);
        // Resolved once outside the hook, so a disabled call only invokes stopDownAnimation on the
        // same instance and never runs the original start logic.
        Method stopDownAnimation = animationClass.getDeclaredMethod("stopDownAnimation");
        // Fail early if the hooked method is missing.
        animationClass.getDeclaredMethod("startDownAnimation");
        installer.hook(ANIMATION, "startDownAnimation", chain -> {
            if (!disableAnimation.getAsBoolean()) return chain.proceed();
            stopDownAnimation.invoke(chain.getThisObject());
            return null;
        });

        Class<?> viewClass = cl.loadClass(VIEW);
        // The empty suffix gives showFingerprintDownAnim, which is only deoptimized; only the Left
        // and Right variants get a hook.
        for (String side : new String[]{"", "Left", "Right"}) {
            String methodName = "showFingerprintDownAnim" + side;
            // Each of these four classes must declare every variant, or getDeclaredMethod throws
            // NoSuchMethodException and the rest of the install is skipped.
            for (String caller : new String[]{"AuthController", "UdfpsController",
                    "UdfpsControllerOverlay", "UdfpsAnimationViewController"}) {
                deoptimize.accept(cl.loadClass("com.android.systemui.biometrics." + caller)
                        .getDeclaredMethod(methodName));
            }
            deoptimize.accept(viewClass.getDeclaredMethod(methodName));
            if (side.isEmpty()) continue;
            // getField finds only public fields, inherited ones included, and each side's hook
            // captures its own field.
            Field animationField = viewClass.getField("mFlymeFpAuthAnimView" + side);
            installer.hook(VIEW, methodName, chain -> {
                if (!disableAnimation.getAsBoolean()) return chain.proceed();
                View animationView = (View) animationField.get(chain.getThisObject());
                // A null field value skips the alpha change, and returning null replaces the
                // original call in both cases.
                if (animationView != null) animationView.setAlpha(0f);
                return null;
            });
        }
    }

    static void installSettings(ClassLoader cl, SignalHooks.Installer installer,
                                Consumer<Method> deoptimize, BooleanSupplier disableAnimation) throws ReflectiveOperationException {
        Class<?> controller = cl.loadClass("com.meizu.settings.fingerprint.FpAnimationPreferenceController");
        // Checked before hooking so a missing method throws here rather than leaving an unmatched
        // hook.
        controller.getDeclaredMethod("getAvailabilityStatus");
        Class<?> baseController = cl.loadClass("com.android.settings.core.BasePreferenceController");
        deoptimize.accept(baseController.getDeclaredMethod("isAvailable"));
        deoptimize.accept(baseController.getDeclaredMethod("isSupported"));
        // While the animation is disabled, the hook returns 3 in place of the controller's own
        // status; otherwise the original result passes through.
        installer.hook("com.meizu.settings.fingerprint.FpAnimationPreferenceController",
                "getAvailabilityStatus", chain -> disableAnimation.getAsBoolean() ? 3 : chain.proceed());

        Class<?> fragment = cl.loadClass(
                "com.meizu.settings.fingerprint.FlymeFingerprintManagementFragment");
        fragment.getDeclaredMethod("onResume");
        Method findPreference = fragment.getMethod("findPreference", CharSequence.class);
        Method setVisible = cl.loadClass("androidx.preference.Preference")
                .getMethod("setVisible", boolean.class);
        installer.hook(
                "com.meizu.settings.fingerprint.FlymeFingerprintManagementFragment",
                "onResume",
                chain -> {
                    // The original onResume runs first, so any visibility it sets is overridden by
                    // the line below.
                    Object result = chain.proceed();
                    Object preference = findPreference.invoke(chain.getThisObject(), "fp_animation");
                    if (preference != null) {
                        // Visibility is the inverse of the disable flag, so turning the animation
                        // back on shows the "fp_animation" preference again on the next resume; a
                        // null lookup is skipped.
                        setVisible.invoke(preference, !disableAnimation.getAsBoolean());
                    }
                    return result;
                });
    }
}
