/*
 * What the hook classes of one process share. Installer resolves a class and method by name on the
 * process's class loader and hooks it through the module; ImageView.onDraw, which several classes
 * hook, gets one framework hook whose ImageDrawHookChain runs them in order. The settings are the
 * single row that SettingsProvider serves at ModuleSettings.URI: the first settings(Context) call
 * starts an AsyncSettingsSnapshot that reads it off the main thread and reads it again whenever
 * the URI notifies (a supplier read first starts it with the application); the suppliers answer
 * from the last row applied, 0 until one is.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;

final class SignalHooks {
    /** Hooks className.methodName with exactly these parameter types; failures are unchecked. */
    interface Installer {
        void hook(String className, String methodName, XposedInterface.Hooker hooker, Class<?>... parameterTypes);
    }

    private final XposedInterface module;
    private final ClassLoader loader;
    private final BiConsumer<String, Throwable> log;
    private final Map<Method, ImageDrawHookChain> chains = new ConcurrentHashMap<>();
    private volatile Map<String, Object> values = new HashMap<>();
    private AsyncSettingsSnapshot<Cursor> snapshot;

    SignalHooks(XposedInterface module, ClassLoader loader, BiConsumer<String, Throwable> log) {
        this.module = module;
        this.loader = loader;
        this.log = log;
    }

    Installer installer() {
        return (className, methodName, hooker, parameterTypes) -> {
            Method method;
            try {
                method = Class.forName(className, false, loader).getDeclaredMethod(methodName, parameterTypes);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot hook " + className + "." + methodName, e);
            }
            if ("android.widget.ImageView".equals(className) && "onDraw".equals(methodName)) {
                ImageDrawHookChain chain = chains.computeIfAbsent(method, key -> new ImageDrawHookChain());
                if (chain.add(hooker)) module.hook(method).intercept(chain);
            } else {
                module.hook(method).intercept(hooker);
            }
        };
    }

    /** Starts reading the settings row with this context's resolver; later calls only ask again. */
    synchronized void settings(Context context) {
        if (snapshot == null) {
            Handler main = new Handler(Looper.getMainLooper());
            snapshot = new AsyncSettingsSnapshot<>(Executors.newSingleThreadExecutor(), main::post,
                    () -> context.getContentResolver().query(ModuleSettings.URI, null, null, null, null),
                    this::apply, error -> log.accept("Cannot read module settings", error),
                    SystemClock::uptimeMillis);
            context.getContentResolver().registerContentObserver(ModuleSettings.URI, false, new ContentObserver(main) {
                @Override
                public void onChange(boolean selfChange) {
                    snapshot.invalidate();
                }
            });
        }
        snapshot.request();
    }

    private void apply(Cursor cursor) {
        if (!cursor.moveToFirst()) return;
        Map<String, Object> next = new HashMap<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            next.put(cursor.getColumnName(i), cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER
                    ? (Object) cursor.getInt(i) : cursor.getString(i));
        }
        values = next;
    }

    int value(String column) {
        if (snapshot == null && android.app.ActivityThread.currentApplication() != null) {
            settings(android.app.ActivityThread.currentApplication());
        }
        Object value = values.get(column);
        return value instanceof Integer ? (Integer) value : 0;
    }

    BooleanSupplier bool(String column) {
        return () -> value(column) != 0;
    }

    IntSupplier integer(String column) {
        return () -> value(column);
    }

    /** A 0..100 column as the fraction the shaders take. */
    DoubleSupplier fraction(String column) {
        return () -> value(column) / 100.0;
    }

    /** Whether a view sits in SystemUI's quick settings (control center) tree. */
    static boolean inControlCenter(View view) {
        for (Object parent = view; parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent.getClass().getName().startsWith("com.android.systemui.qs.")) return true;
        }
        return false;
    }
}
