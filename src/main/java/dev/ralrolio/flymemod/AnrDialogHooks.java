/*
 * Finds the system's ANR dialog as it opens and starts, gives its window the theme's
 * windowBackground drawable, and turns off force dark for it. Each live ANR decor view is recorded
 * in a shared weak map from onCreate/onStart until onStop, and nativeSurface lets other code ask
 * whether a view belongs to one of them. Lookup and setup failures are logged rather than thrown.
 */
package dev.ralrolio.flymemod;

import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

final class AnrDialogHooks {
    private static final String ANR = "com.android.server.am.AppNotRespondingDialog";
    /**
     * Weak keys let a decor view be collected even if onStop never runs. The map is synchronized
     * because hook callbacks and nativeSurface may use it from different threads.
     */
    private static final Map<View, Boolean> NATIVE_SURFACES = Collections.synchronizedMap(new WeakHashMap<>());
    private final BiConsumer<String, Throwable> log;

    AnrDialogHooks(BiConsumer<String, Throwable> log) {
        this.log = log;
    }

    /**
     * Matches by root view, so any view inside a recorded dialog window also returns true.
     */
    static boolean nativeSurface(View view) {
        return NATIVE_SURFACES.containsKey(view.getRootView());
    }

    void install(ClassLoader loader, ThemeColorHooks.Installer installer) {
        try {
            // Loads the classes without initializing them.
            Class<?> dialog = Class.forName(ANR, false, loader);
            Class<?> base = Class.forName("com.android.server.am.BaseErrorDialog", false, loader);
            installer.hook(dialog.getDeclaredMethod("onCreate", Bundle.class), chain -> {
                Object result = chain.proceed();
                shown((AlertDialog) chain.getThisObject());
                return result;
            });
            installer.hook(base.getDeclaredMethod("onStart"), chain -> {
                Object result = chain.proceed();
                // onStart and onStop are hooked on the base class, so the exact-class test limits
                // them to the ANR dialog and skips subclasses.
                if (chain.getThisObject().getClass() == dialog) shown((AlertDialog) chain.getThisObject());
                return result;
            });
            installer.hook(base.getDeclaredMethod("onStop"), chain -> {
                // The view is removed before the original onStop runs.
                if (chain.getThisObject().getClass() == dialog) clear((AlertDialog) chain.getThisObject());
                return chain.proceed();
            });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError thrown) {
            report(thrown);
        }
    }

    private void shown(AlertDialog dialog) {
        if (!ANR.equals(dialog.getClass().getName())) return;
        try {
            View view = dialog.getWindow().getDecorView();
            NATIVE_SURFACES.put(view, Boolean.TRUE);
            // Reads windowBackground from the dialog's own theme. Force dark is turned off only
            // when that drawable exists, and the TypedArray is recycled in the finally block
            // either way.
            TypedArray attributes = dialog.getContext().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            try {
                Drawable background = attributes.getDrawable(0);
                if (background != null) {
                    dialog.getWindow().setBackgroundDrawable(background);
                    view.setForceDarkAllowed(false);
                }
            } finally {
                attributes.recycle();
            }
        } catch (RuntimeException | LinkageError thrown) {
            report(thrown);
        }
    }

    private void clear(AlertDialog dialog) {
        View view = dialog.getWindow().getDecorView();
        NATIVE_SURFACES.remove(view);
    }

    private void report(Throwable thrown) {
        log.accept("Cannot adapt exact native ANR window", thrown);
    }
}
