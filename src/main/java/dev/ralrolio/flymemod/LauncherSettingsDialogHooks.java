/*
 * Hooks ListPreference.onPrepareDialogBuilder. After the original builder setup runs, the
 * preference whose key equals the launcher's key_notification_pull_down_control_style string gets
 * a negative button with the system cancel label, with the preference itself as click listener.
 * The string is looked up by name in the launcher package through the preference's own resources.
 * DialogPreference.showDialog(Bundle) is passed to deoptimize alongside the hook.
 */
package dev.ralrolio.flymemod;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.ListPreference;

import java.lang.reflect.Method;
import java.util.function.Consumer;

/**
 * Adds a cancel button to Launcher's pull-down style dialog.
 */
final class LauncherSettingsDialogHooks {
    private final ClassLoader loader;

    LauncherSettingsDialogHooks(ClassLoader loader) {
        this.loader = loader;
    }

    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        installer.hook("android.preference.ListPreference",
                "onPrepareDialogBuilder", chain -> {
                    Object result = chain.proceed();
                    ListPreference preference = (ListPreference) chain.getThisObject();
                    // getIdentifier returns 0 when the resource is missing, in which case no
                    // button is added; other preferences are never changed.
                    int id = preference.getContext().getResources().getIdentifier(
                            "key_notification_pull_down_control_style", "string",
                            "com.meizu.flyme.launcher");
                    if (id != 0 && preference.getContext().getString(id)
                            .equals(preference.getKey())) {
                        ((AlertDialog.Builder) chain.getArg(0)).setNegativeButton(
                                android.R.string.cancel, preference);
                    }
                    return result;
                }, AlertDialog.Builder.class);

        deoptimize.accept(loader
                .loadClass("android.preference.DialogPreference")
                .getDeclaredMethod("showDialog", Bundle.class));
    }
}
