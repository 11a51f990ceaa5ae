/*
 * Keeps the user's chosen system fonts from being displaced by theme typeface substitution, by
 * hooking two helper methods once per process. Font choices are read from the "system_fonts"
 * remote preferences on every hooked call, so changes apply without reinstalling. install is
 * synchronized and sets installed only after every hook and deoptimization succeeds. If a step
 * fails, the error is logged and installed stays false, so a later call tries again.
 */
package dev.ralrolio.flymemod;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Method;

final class FlymeFontProtection {
    /**
     * Read and written only inside the synchronized install, under the class lock.
     */
    private static boolean installed;

    static synchronized void install(XposedInit init, ClassLoader classLoader) {
        if (installed) return;
        try {
            SharedPreferences fonts = init.getRemotePreferences(SystemFontHooks.PREFS);
            // Passing false loads the helper class without running its static initializers.
            Class<?> helper = Class.forName(
                    "android.content.res.flymetheme.FlymeFontsHelper", false, classLoader);
            Method hasFlymeTypeface = helper.getDeclaredMethod("hasFlymeTypeface");
            Method isDefaultTypeface = helper.getDeclaredMethod("isDefaultTypeface", Typeface.class);

            // For example, zh=2 reports false, latin=1 reports false, and zh=0 with latin=0 and
            // emoji=0 lets the original method decide.
            init.hook(hasFlymeTypeface).intercept(chain ->
                    // Report no Flyme typeface while the selected fonts should take precedence.
                    fonts.getInt(SystemFontHooks.ZH, 0) != 2
                    && fonts.getInt(SystemFontHooks.LATIN, 0) == 0
                    && fonts.getInt(SystemFontHooks.EMOJI, 0) == 0
                            ? chain.proceed() : false);
            init.hook(isDefaultTypeface).intercept(chain -> {
                Typeface typeface = (Typeface) chain.getArg(0);
                // With a monospace font selected, monospace typefaces are not treated as default ones.
                if (fonts.getInt(SystemFontHooks.MONO, -1) >= 0
                        && MonospacePolicy.isMonospace(typeface)) {
                    return false;
                }
                return chain.proceed();
            });

            // Deoptimize the hooked methods and their callers so inlined calls also see the hooks.
            init.deoptimize(hasFlymeTypeface);
            init.deoptimize(isDefaultTypeface);
            init.deoptimize(Typeface.class.getDeclaredMethod("defaultFromStyle", int.class));
            init.deoptimize(Paint.class.getDeclaredMethod(
                    "setTypefaceWithoutWarning", Typeface.class));
            init.deoptimize(Paint.class.getDeclaredMethod("setFlymeTypeface"));
            installed = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            init.log(Log.ERROR, "FlymeMod",
                    "Cannot protect system fonts from Flyme theme replacement", error);
        }
    }

    private FlymeFontProtection() {
    }
}
