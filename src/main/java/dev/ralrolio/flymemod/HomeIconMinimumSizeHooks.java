/*
 * Enlarges the starting rectangle of the launcher's spring animation for icons so it is never
 * narrower than a set percentage of the target width, and raises the spring's width minimum to
 * match. The constructor resolves every reflective field and method up front, so a missing member
 * makes construction fail before anything is hooked. install then wraps setBounds and the
 * animation start. settings receives the start context before enabled and scalePercent are read,
 * and setBounds and onTargetPositionChanged are handed to deoptimize.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

final class HomeIconMinimumSizeHooks {
    private static final String CONFIG =
            "com.meizu.flyme.launcher.quickstep.util.FlymeSpringConfig";
    private static final String ANIMATION =
            "com.meizu.flyme.launcher.quickstep.util.FlymeRectFSpringAnim";

    private final BooleanSupplier enabled;
    private final IntSupplier scalePercent;
    private final Consumer<Context> settings;
    private final Field type;
    private final Field width;
    private final Field minValue;
    private final Method setBounds;
    private final Field animationConfig;
    private final Method getStart;
    private final Method getTarget;
    private final Class<?> deviceProfile;
    /**
     * Set once the feature has been active in any start call; from then on, starts keep re-running
     * setBounds on the unenlarged rectangles even while the feature is off. Volatile so the flag
     * is seen across threads.
     */
    private volatile boolean everEnabled;

    HomeIconMinimumSizeHooks(
            ClassLoader loader,
            Consumer<Context> settings,
            BooleanSupplier enabled,
            IntSupplier scalePercent
    ) throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.scalePercent = scalePercent;
        Class<?> spring = loader.loadClass(CONFIG);
        type = spring.getDeclaredField("type");
        type.setAccessible(true);
        width = spring.getDeclaredField("width");
        width.setAccessible(true);
        minValue = loader.loadClass(
                "com.meizu.flyme.launcher.quickstep.util.FlymeSpringConstants$SpringConfig")
                .getField("minValue");
        setBounds = spring.getDeclaredMethod("setBounds", RectF.class, RectF.class);
        Class<?> animation = loader.loadClass(ANIMATION);
        animationConfig = animation.getDeclaredField("mSpringConfig");
        animationConfig.setAccessible(true);
        getStart = animation.getMethod("getStartRect");
        getTarget = animation.getMethod("getTargetRect");
        deviceProfile = loader.loadClass("com.android.launcher3.DeviceProfile");
        // Looked up only so that construction fails if the start signature differs; install hooks
        // it with the same parameter types.
        animation.getDeclaredMethod("start", Context.class, deviceProfile, PointF.class);
    }

    void install(
            SignalHooks.Installer installer,
            Consumer<Method> deoptimize
    ) throws ReflectiveOperationException {
        installer.hook(CONFIG, "setBounds", chain -> {
            Object self = chain.getThisObject();
            // The original runs first, so the width minimum it sets can be overridden afterwards.
            Object result = chain.proceed();
            RectF target = (RectF) chain.getArg(1);
            // Only configs of type 0 with a finite, positive target width are changed.
            if (enabled.getAsBoolean() && type.getInt(self) == 0
                    && validWidth(target.width())) {
                Object width = this.width.get(self);
                float minimum = minimumWidth(target.width(), scalePercent.getAsInt());
                minValue.setFloat(width, minimum);
            }
            return result;
        }, RectF.class, RectF.class);
        installer.hook(ANIMATION, "start", chain -> {
            Context context = (Context) chain.getArg(0);
            // Settings are refreshed from this context before enabled is read, so the check sees
            // current values.
            settings.accept(context);
            boolean active = enabled.getAsBoolean();
            // Leaves start untouched until the feature has been turned on at least once.
            if (!active && !everEnabled) return chain.proceed();
            if (active) everEnabled = true;
            Object animation = chain.getThisObject();
            Object config = animationConfig.get(animation);
            if (type.getInt(config) == 0) {
                RectF start = (RectF) getStart.invoke(animation);
                RectF target = (RectF) getTarget.invoke(animation);
                if (active) {
                    ensureStartWidth(start,
                            minimumWidth(target.width(), scalePercent.getAsInt()));
                }
                // Recomputes the config from the possibly enlarged start rectangle before the
                // original start runs.
                setBounds.invoke(config, start, target);
            }
            return chain.proceed();
        }, Context.class, deviceProfile, PointF.class);
        deoptimize.accept(setBounds);
        deoptimize.accept(animationConfig.getDeclaringClass()
                .getDeclaredMethod("onTargetPositionChanged"));
    }

    static boolean validWidth(float width) {
        return Float.isFinite(width) && width > 0f;
    }

    /**
     * The scaled setting is a percentage of the target width; e.g. a scale of 60 with a target
     * width of 150 gives 90.
     */
    static float minimumWidth(float targetWidth, int scalePercent) {
        return ModuleSettings.homeIconMinimumSizeScale(scalePercent) / 100f
                * targetWidth;
    }

    /**
     * Widens start in place to minimumWidth about its center and scales the height by the same
     * factor, keeping the aspect ratio. It does nothing if start is already wide enough or any
     * size is invalid. E.g. a 20 by 30 rectangle with minimum 60 becomes 60 by 90 around the same
     * center.
     */
    static void ensureStartWidth(RectF start, float minimumWidth) {
        float sourceWidth = start.width();
        if (!validWidth(sourceWidth) || !validWidth(minimumWidth)
                || sourceWidth >= minimumWidth || !Float.isFinite(start.height())) {
            return;
        }
        float centerX = start.centerX();
        float centerY = start.centerY();
        float halfWidth = minimumWidth / 2f;
        float halfHeight = start.height() * (minimumWidth / sourceWidth) / 2f;
        start.set(centerX - halfWidth, centerY - halfHeight,
                centerX + halfWidth, centerY + halfHeight);
    }
}
