/*
 * Hooks the keyguard plugin layout's onFinishInflate. After the original inflation finishes, the
 * layout's context is passed to the settings consumer, and when enabled reports true every child
 * view is removed. The constructor checks that the class, onFinishInflate and
 * updatePluginLayout(List) exist and that the class is a ViewGroup, throwing otherwise. As a
 * result, install is only reachable for a layout the hook can cast.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.view.ViewGroup;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class LockWidgetStartupHooks {
    private static final String LAYOUT =
            "com.flyme.keyguard.plugin.PluginLayout";

    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;

    LockWidgetStartupHooks(ClassLoader loader, Consumer<Context> settings,
            BooleanSupplier enabled) throws ReflectiveOperationException {
        Class<?> layout = loader.loadClass(LAYOUT);
        layout.getDeclaredMethod("onFinishInflate");
        layout.getDeclaredMethod("updatePluginLayout", List.class);
        if (!ViewGroup.class.isAssignableFrom(layout)) {
            throw new NoSuchMethodException(LAYOUT + " is not a ViewGroup");
        }
        this.settings = settings;
        this.enabled = enabled;
    }

    void install(SignalHooks.Installer installer) {
        installer.hook(LAYOUT, "onFinishInflate", chain -> {
            Object result = chain.proceed();
            ViewGroup layout = (ViewGroup) chain.getThisObject();
            settings.accept(layout.getContext());
            // The settings consumer runs before enabled is read, and the children are removed only
            // after the original onFinishInflate has run.
            if (enabled.getAsBoolean()) layout.removeAllViews();
            return result;
        });
    }
}
