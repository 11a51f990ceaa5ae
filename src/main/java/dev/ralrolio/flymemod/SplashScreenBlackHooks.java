/*
 * Blacks out splash screens of system apps when the "dark_system_app_black_background" preference
 * is on and the context is in night mode. The hook on the builder's build method swaps its theme
 * color and overlay drawable to black for that one call and restores them afterward. The task
 * background color estimate is hooked to return black under the same test. The two splash content
 * view factory methods are handed to the supplied deoptimize callback. install needs the class
 * loader that can load the drawer class and throws if the class or its public fields cannot be
 * found.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.lang.reflect.Method;
import java.util.function.Consumer;

final class SplashScreenBlackHooks {
    private static final String DRAWER =
        "com.android.wm.shell.startingsurface.SplashscreenContentDrawer";
    private final SharedPreferences preferences;

    SplashScreenBlackHooks(SharedPreferences preferences) { this.preferences = preferences; }

    /**
     * All three tests must pass: the preference (default false), the night bit of the UI mode, and
     * the system or updated-system flag. A null app yields false before its flags are read.
     */
    private boolean enabled(Context context, ApplicationInfo app) {
        return preferences.getBoolean("dark_system_app_black_background", false)
            && (context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES
            && app != null && ((app.flags
                & (ApplicationInfo.FLAG_SYSTEM
                | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);
    }

    void install(ClassLoader loader, SignalHooks.Installer installer, Consumer<Method> deoptimize)
        throws ReflectiveOperationException {
        Class<?> builder = loader.loadClass(DRAWER + "$SplashViewBuilder");
        var context = builder.getField("mContext");
        var activity = builder.getField("mActivityInfo");
        var color = builder.getField("mThemeColor");
        var overlay = builder.getField("mOverlayDrawable");
        installer.hook(builder.getName(), "build", chain -> {
            Object owner = chain.getThisObject();
            Context ownerContext = (Context) context.get(owner);
            ActivityInfo activityInfo = (ActivityInfo) activity.get(owner);
            ApplicationInfo info = activityInfo == null ? null : activityInfo.applicationInfo;
            // When disabled, the original build runs with the builder untouched.
            if (!enabled(ownerContext, info)) return chain.proceed();
            int originalColor = color.getInt(owner);
            Object originalOverlay = overlay.get(owner);
            color.setInt(owner, Color.BLACK);
            // The overlay is replaced only when one exists, so a builder without an overlay still
            // gets none.
            if (originalOverlay != null) overlay.set(owner, new ColorDrawable(Color.BLACK));
            // The finally block restores both fields even if build throws, so the builder keeps
            // the black values only for this call.
            try { return chain.proceed(); }
            finally { color.setInt(owner, originalColor); overlay.set(owner, originalOverlay); }
        });
        installer.hook(DRAWER, "estimateTaskBackgroundColor", chain -> {
            Context ctx = (Context) chain.getArg(0);
            // The test uses the context's own application info, since this method receives no
            // activity info.
            return enabled(ctx, ctx.getApplicationInfo()) ? Color.BLACK : chain.proceed();
        }, Context.class);
        // Deoptimize the splash content view factories.
        for (Method method : loader.loadClass(DRAWER).getDeclaredMethods()) {
            if (method.getName().equals("makeSplashScreenContentView")
                || method.getName().equals("makeSimpleSplashScreenContentView"))
                deoptimize.accept(method);
        }
    }
}
