/*
 * Hooks the two quote widget providers of the assistant app so that a widget whose options name
 * another widget to clone from gets that widget's stored configuration before the original update
 * runs. copy accepts only one exact app version, a source id that differs from the widget, widgets
 * with the same provider and profile, and a widget not yet marked complete. After copying it marks
 * the options complete, so the copy happens once. When the copy is triggered by an options change,
 * onUpdate is called again afterwards so the widget is drawn with the copied configuration.
 */
package dev.ralrolio.flymemod;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.function.BiConsumer;

final class AssistantWidgetCloneHooks {
    private final BiConsumer<String, Throwable> log;

    AssistantWidgetCloneHooks(BiConsumer<String, Throwable> log) {
        this.log = log;
    }

    void install(ClassLoader classLoader, SignalHooks.Installer installer) throws ReflectiveOperationException {
        // container is invoked with no receiver and its result is passed to preferences to obtain
        // the SharedPreferences handed to copyConfiguration.
        final Class<?> holderClass = classLoader.loadClass("o2.z");
        final Method container = holderClass.getDeclaredMethod("v");
        final Method preferences = holderClass.getDeclaredMethod("w");
        for (String suffix : new String[]{"2x2", "4x2"}) {
            String provider = "com.meizu.assistant.feature.quotes.Quotes" + suffix + "WidgetProvider";
            Class<?> providerClass = classLoader.loadClass(provider);
            Method onUpdate = providerClass.getDeclaredMethod(
                    "onUpdate", Context.class, AppWidgetManager.class, int[].class);
            // This lookup only checks that the method exists, so a missing one fails the install
            // before any hook is added.
            classLoader.loadClass(provider).getDeclaredMethod("onAppWidgetOptionsChanged",
                    Context.class, AppWidgetManager.class, int.class, Bundle.class);
            installer.hook(provider, "onUpdate", chain -> {
                Context context = (Context) chain.getArg(0);
                AppWidgetManager manager = (AppWidgetManager) chain.getArg(1);
                // Each id is copied before the original runs, so the original draws with the
                // copied configuration.
                for (int id : (int[]) chain.getArg(2)) copy(context, manager, id, container, preferences);
                return chain.proceed();
            }, Context.class, AppWidgetManager.class, int[].class);
            installer.hook(provider, "onAppWidgetOptionsChanged", chain -> {
                boolean copied = copy((Context) chain.getArg(0), (AppWidgetManager) chain.getArg(1),
                        (Integer) chain.getArg(2), container, preferences);
                Object result = chain.proceed();
                // The extra onUpdate call covers only this widget and only when a copy happened.
                if (copied) {
                    onUpdate.invoke(chain.getThisObject(), chain.getArg(0), chain.getArg(1),
                            new int[]{(Integer) chain.getArg(2)});
                }
                return result;
            }, Context.class, AppWidgetManager.class, int.class, Bundle.class);
        }
    }

    private boolean copy(Context context, AppWidgetManager manager, int widgetId,
                         Method container, Method preferences) {
        try {
            // Any other version code returns false without touching the widget's options.
            if (context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).getLongVersionCode()
                    != 130000006L) return false;
            Bundle options = manager.getAppWidgetOptions(widgetId);
            int sourceId = options.getInt(LauncherWidgetClone.SOURCE, -1);
            // -1 means no source; the complete flag stops repeat copies, since both hooked
            // callbacks call here for the same widget.
            if (sourceId < 0 || sourceId == widgetId ||
                    options.getBoolean(LauncherWidgetClone.COMPLETE)) return false;
            AppWidgetProviderInfo source = manager.getAppWidgetInfo(sourceId);
            AppWidgetProviderInfo target = manager.getAppWidgetInfo(widgetId);
            // Both widgets must have the same provider and profile, so configuration never moves
            // across providers or profiles.
            if (source == null || target == null || !source.provider.equals(target.provider)
                    || !source.getProfile().equals(target.getProfile())) return false;
            if (!LauncherWidgetClone.copyConfiguration((SharedPreferences)
                    preferences.invoke(container.invoke(null)), sourceId, widgetId)) return false;
            // The flags are written only after copyConfiguration has succeeded; a failed copy
            // leaves the options unchanged and can be tried again.
            options.putBoolean(LauncherWidgetClone.COMPLETE, true);
            options.putBoolean("appWidgetRestoreCompleted", true);
            manager.updateAppWidgetOptions(widgetId, options);
            log.accept("Copied independent Flyme quote widget configuration", null);
            return true;
        } catch (Exception error) {
            log.accept("Cannot copy Flyme quote widget configuration", error);
            return false;
        }
    }
}
