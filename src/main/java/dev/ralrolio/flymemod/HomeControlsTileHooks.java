/*
 * Intercepts clicks on this app's own Quick Settings custom tile inside the system UI process and
 * opens the system device-controls screen instead of the tile's service. install checks that the
 * hooked method exists and then wraps handleClick. handleClick reads private fields of the tile
 * and system UI objects by reflection, reloads the controls listing on its background executor,
 * then posts launch back to the tile's UI handler. If discovery or the activity start fails,
 * launchApp falls back to the first installed app from HomeControlsLaunchIntents.
 */
package dev.ralrolio.flymemod;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

final class HomeControlsTileHooks {
    private final SharedPreferences preferences;
    private final BiConsumer<String, Throwable> logger;

    HomeControlsTileHooks(SharedPreferences preferences, BiConsumer<String, Throwable> logger) {
        this.preferences = preferences;
        this.logger = logger;
    }

    void install(ClassLoader loader, SignalHooks.Installer installer)
            throws ReflectiveOperationException {
        Class<?> expandable = Class.forName("com.android.systemui.animation.Expandable", false, loader);
        // Looked up before hooking, so a missing class or a changed signature throws here and
        // nothing is installed.
        Class.forName("com.android.systemui.qs.external.CustomTile", false, loader)
                .getDeclaredMethod("handleClick", expandable);
        installer.hook("com.android.systemui.qs.external.CustomTile", "handleClick", chain -> {
            // Returning null skips the original click handling entirely; every other tile proceeds
            // normally.
            if (handleClick(chain.getThisObject())) return null;
            return chain.proceed();
        }, expandable);
    }

    private boolean handleClick(Object tile) {
        try {
            ComponentName component = (ComponentName) field(tile, "mComponent");
            // Matches only this module's tile service component; other custom tiles return false
            // and keep their default behavior.
            if (!"dev.ralrolio.flymemod".equals(component.getPackageName())
                    || !"dev.ralrolio.flymemod.HomeControlsTileService".equals(component.getClassName())) {
                return false;
            }
            Context context = (Context) field(tile, "mContext");
            Object sysui = field(context.getApplicationContext(), "mSysUIComponent");
            Object controlsComponent = call(field(sysui, "controlsComponentProvider"), "get", new Object[0]);
            @SuppressWarnings("unchecked")
            var ui = (java.util.Optional<Object>) call(controlsComponent, "getControlsUiController", new Object[0]);
            @SuppressWarnings("unchecked")
            var listing = (java.util.Optional<Object>) call(controlsComponent, "getControlsListingController", new Object[0]);
            // Both controllers must be present; if either Optional is empty, the original click
            // runs instead.
            if (ui.isEmpty() || listing.isEmpty()) return false;
            Object starter = field(tile, "mActivityStarter");
            Handler main = (Handler) field(tile, "mUiHandler");
            Executor background = (Executor) field(listing.get(), "backgroundExecutor");
            // forceReload runs off the main thread after this method has already returned true, so
            // the click stays consumed even when later steps fall back to launchApp.
            background.execute(() -> {
                try {
                    call(listing.get(), "forceReload", new Object[0]);
                    main.post(() -> launch(context, controlsComponent, ui.get(), starter));
                } catch (ReflectiveOperationException | RuntimeException error) {
                    logger.accept("Module home controls discovery failed", error);
                    // The fallback is posted to the main handler, like the normal path, so
                    // activity starts always happen there.
                    main.post(() -> launchApp(context, starter));
                }
            });
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            logger.accept("Module home controls launch failed", error);
            return false;
        }
    }

    private void launch(Context context, Object controlsComponent, Object ui, Object starter) {
        try {
            Class<?> destination = (Class<?>) call(ui, "resolveActivity", new Object[0]);
            Intent intent = new Intent()
                    .setComponent(new ComponentName(context, destination))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("extra_animate", true);
            // Visibility is compared by its string form, so only a value that prints as AVAILABLE
            // counts.
            boolean available = "AVAILABLE".equals(
                    call(controlsComponent, "getVisibility", new Object[0]).toString());
            @SuppressWarnings("unchecked")
            var controls = (java.util.Optional<Object>) call(controlsComponent, "getControlsController", new Object[0]);
            if (available && controls.isPresent()) {
                Object selected = call(controls.get(), "getPreferredSelection", new Object[0]);
                // When the preferred selection is a structure, the panel counts as available only
                // if that structure has at least one control; other selection kinds keep the
                // visibility result.
                if (selected.getClass().getName().endsWith("SelectedItem$StructureItem")) {
                    Object structure = call(selected, "getStructure", new Object[0]);
                    java.util.Collection<?> controlsList =
                            (java.util.Collection<?>) call(structure, "getControls", new Object[0]);
                    available = !controlsList.isEmpty();
                }
            }
            // Passes the intent, true, null and available; call matches them by type to a public
            // four-parameter startActivity.
            call(starter, "startActivity", intent, true, null, available);
        } catch (ReflectiveOperationException | RuntimeException error) {
            logger.accept("Module home controls activity start failed", error);
            launchApp(context, starter);
        }
    }

    private void launchApp(Context context, Object starter) {
        // Tries each intent in order and stops at the first one that starts without throwing; if
        // no listed app is installed, nothing is launched.
        for (Intent intent : HomeControlsLaunchIntents.apps(context)) {
            try {
                call(starter, "startActivity", intent, true);
                return;
            } catch (ReflectiveOperationException | RuntimeException error) {
                logger.accept("Module home app start failed", error);
            }
        }
    }

    /**
     * Walks up the superclass chain so private fields declared in a parent class are found; throws
     * NoSuchFieldException only after the whole chain has been searched.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Class<?> cursor = target.getClass();
        while (cursor != null) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Picks the first public method, inherited ones included, with the given name and arity whose
     * parameter types accept the arguments. A null matches any non-primitive parameter. Because
     * isInstance is false for primitive types, a Boolean is accepted for a boolean parameter
     * explicitly. Overloads of equal arity are tried in getMethods order, which is not specified.
     */
    private static Object call(Object target, String name, Object... args)
            throws ReflectiveOperationException {
        for (java.lang.reflect.Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Class<?>[] types = method.getParameterTypes();
            boolean matches = true;
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null ? types[i].isPrimitive() :
                        !types[i].isInstance(args[i])
                                && !(types[i] == boolean.class && args[i] instanceof Boolean)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
