/*
 * Swaps the app and activity icons returned by framework, launcher and Settings icon APIs for
 * icons from a system-wide icon pack. It does this only while the "system_application_icon_pack"
 * preference is on and SystemIconPackClient does not report native support. Each hook runs the
 * original method inside SystemIconPackClient.nativeScope(). It then hands SystemIconPackClient
 * the original drawable with the package name, an optional "package/class" component, the user id
 * and either 0 or the launcher's requested density. The constructor configures the client from the
 * same preferences, and install, installSystemUi and installSettings each hook a different class
 * loader.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class SystemIconPackHooks {
    /**
     * Read again on every hooked call, so the preference can be toggled without reinstalling
     * hooks.
     */
    private final SharedPreferences settings;
    /**
     * Receives a message and the exception whenever a refresh or a badge step fails; those
     * failures are logged, not thrown.
     */
    private final BiConsumer<String, Throwable> log;

    SystemIconPackHooks(SharedPreferences settings, BiConsumer<String, Throwable> log) {
        this.settings = settings;
        this.log = log;
        SystemIconPackClient.configure(settings);
    }

    /**
     * False whenever the client reports native support, so the hooks never decorate twice.
     */
    private boolean active() {
        return settings.getBoolean("system_application_icon_pack", false)
                && !SystemIconPackClient.isNative();
    }

    /**
     * All reflective lookups run before any hook is registered, so a missing hidden field throws
     * out of here before the first hook is installed.
     */
    void install(ClassLoader classLoader, SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        Class<?> packageManagerClass =
                classLoader.loadClass("android.app.ApplicationPackageManager");
        // Supplies the Context for all three hooks; the ResolveInfo and LauncherActivityInfo hooks
        // read it from a PackageManager, which must therefore be an ApplicationPackageManager
        // instance.
        Field contextField = packageManagerClass.getDeclaredField("mContext");
        contextField.setAccessible(true);
        // Hidden PackageItemInfo fields; a platform without isArchived makes getDeclaredField
        // throw NoSuchFieldException here.
        Field showUserIconField = PackageItemInfo.class.getDeclaredField("showUserIcon");
        showUserIconField.setAccessible(true);
        Field isArchivedField = PackageItemInfo.class.getDeclaredField("isArchived");
        isArchivedField.setAccessible(true);

        // -10000 is UserHandle.USER_NULL: the item has no per-user icon override.
        // Dividing a uid by 100000 yields its user id.
        installer.hook(packageManagerClass.getName(), "loadUnbadgedItemIcon", chain -> {
                    if (!active()) {
                        return chain.proceed();
                    }
                    PackageItemInfo packageItem = (PackageItemInfo) chain.getArg(0);
                    // Only application and activity items are decorated; every other
                    // PackageItemInfo subtype gets the original icon.
                    if (!(packageItem instanceof ApplicationInfo) && !(packageItem instanceof ActivityInfo)) {
                        return chain.proceed();
                    }
                    if (showUserIconField.getInt(packageItem) != -10000
                            || isArchivedField.getBoolean(packageItem)) {
                        return chain.proceed();
                    }
                    ApplicationInfo info = (ApplicationInfo) chain.getArg(1);
                    if (info == null) {
                        return chain.proceed();
                    }
                    Context context = (Context) contextField.get(chain.getThisObject());
                    Drawable original;
                    // The scope is closed by try-with-resources before decorating, even if the
                    // original method throws.
                    try (var ignored = SystemIconPackClient.nativeScope()) {
                        original = (Drawable) chain.proceed();
                    }
                    // An activity such as com.example.Main gives "com.example/com.example.Main";
                    // an application item passes null, so only a package-level icon applies.
                    String component = packageItem instanceof ActivityInfo
                            ? info.packageName + "/" + packageItem.name
                            : null;
                    // No badging callback is passed because this method returns the unbadged icon.
                    return SystemIconPackClient.decorateApi(context, info.packageName, component,
                            info.uid / 100000, 0, original);
                }, PackageItemInfo.class, ApplicationInfo.class);

        installer.hook("android.content.pm.ResolveInfo", "loadIcon", chain -> {
            if (!active()) {
                return chain.proceed();
            }
            ResolveInfo resolveInfo = (ResolveInfo) chain.getThisObject();
            android.content.pm.ActivityInfo activityInfo = resolveInfo.activityInfo;
            // Resolves without an activityInfo, such as service matches, keep their original icon.
            if (activityInfo == null || isArchivedField.getBoolean(activityInfo)
                    || showUserIconField.getInt(activityInfo) != -10000) {
                return chain.proceed();
            }
            PackageManager packageManager = (PackageManager) chain.getArg(0);
            Context context = (Context) contextField.get(packageManager);
            Drawable original;
            try (var ignored = SystemIconPackClient.nativeScope()) {
                original = (Drawable) chain.proceed();
            }
            // The callback re-applies the user badge for the owning uid, because loadIcon returns
            // a badged icon; uid 1010123 yields user 10.
            return SystemIconPackClient.decorateApi(context, activityInfo.packageName,
                    activityInfo.packageName + "/" + activityInfo.name,
                    activityInfo.applicationInfo.uid / 100000, 0, original,
                    icon -> packageManager.getUserBadgedIcon(icon, UserHandle.getUserHandleForUid(
                            activityInfo.applicationInfo.uid)));
        }, PackageManager.class);

        Field pmField = LauncherActivityInfo.class.getDeclaredField("mPm");
        pmField.setAccessible(true);
        installer.hook(LauncherActivityInfo.class.getName(), "getIcon", chain -> {
                    if (!active()) {
                        return chain.proceed();
                    }
                    LauncherActivityInfo info = (LauncherActivityInfo) chain.getThisObject();
                    // Unlike the other two hooks, showUserIcon is not checked here, so only
                    // archived activities are skipped.
                    if (isArchivedField.getBoolean(info.getActivityInfo())) {
                        return chain.proceed();
                    }
                    PackageManager packageManager = (PackageManager) pmField.get(info);
                    Drawable original;
                    try (var ignored = SystemIconPackClient.nativeScope()) {
                        original = (Drawable) chain.proceed();
                    }
                    // flattenToString yields the full "package/class" form, and the hooked
                    // getIcon's int argument is forwarded as the density.
                    return SystemIconPackClient.decorateApi(
                            (Context) contextField.get(packageManager),
                            info.getComponentName().getPackageName(),
                            info.getComponentName().flattenToString(),
                            info.getApplicationInfo().uid / 100000,
                            ((Integer) chain.getArg(0)).intValue(), original);
                }, int.class);

        // Every declared overload with one of these names is passed to deoptimize, including names
        // that have no hook here.
        Class<?>[] hookedClasses = {packageManagerClass, PackageItemInfo.class,
                ApplicationInfo.class, ActivityInfo.class, ResolveInfo.class,
                LauncherActivityInfo.class};
        for (Class<?> type : hookedClasses) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals("loadItemIcon")
                        || method.getName().equals("loadUnbadgedItemIcon")
                        || method.getName().equals("loadIcon")
                        || method.getName().equals("loadUnbadgedIcon")
                        || method.getName().equals("getApplicationIcon")
                        || method.getName().equals("getActivityIcon")
                        || method.getName().equals("getIcon")
                        || method.getName().equals("getBadgedIcon")) {
                    deoptimize.accept(method);
                }
            }
        }
    }

    void installSystemUi(ClassLoader classLoader, SignalHooks.Installer installer)
            throws ReflectiveOperationException {
        Class<?> mediaController = classLoader.loadClass(
                "com.flyme.systemui.qs.media.QsMediaController");
        Method refreshUi = mediaController.getDeclaredMethod("refreshUI", String.class);
        // The weak-keyed set lets controllers that never receive onViewDetached be
        // garbage-collected.
        Set<Object> attached = Collections.newSetFromMap(new WeakHashMap<>());
        installer.hook(mediaController.getName(), "onViewAttached", chain -> {
            // A controller is recorded only after onViewAttached returns, so a throwing attach
            // leaves it untracked.
            Object result = chain.proceed();
            attached.add(chain.getThisObject());
            return result;
        });
        installer.hook(mediaController.getName(), "onViewDetached", chain -> {
            attached.remove(chain.getThisObject());
            return chain.proceed();
        });

        SystemIconPackClient.addListener(() -> {
            // Iterating a copy keeps attach or detach calls made during refreshUI from changing
            // the set mid-loop.
            List<Object> snapshot = new ArrayList<>(attached);
            for (Object controller : snapshot) {
                try {
                    refreshUi.invoke(controller, "system icon pack changed");
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    log.accept("Cannot refresh media pack icon", exception);
                }
            }
        });
    }

    void installSettings(ClassLoader classLoader, SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        Class<?> appEntry = classLoader.loadClass(
                "com.android.settingslib.applications.ApplicationsState$AppEntry");
        Field appInfoField = appEntry.getField("info");
        Class<?> utils = classLoader.loadClass("com.android.settingslib.Utils");
        Method getBadgedIcon = utils.getMethod("getBadgedIcon", Context.class, Drawable.class,
                UserHandle.class);
        // Provides the application Context for getIconFromCache, whose only argument is the
        // AppEntry.
        Method currentApplication = classLoader.loadClass("android.app.ActivityThread")
                .getMethod("currentApplication");
        installer.hook("com.android.settingslib.applications.AppUtils", "getIcon", chain -> {
                    if (!active()) {
                        return chain.proceed();
                    }
                    Object original;
                    try (var ignored = SystemIconPackClient.nativeScope()) {
                        original = chain.proceed();
                    }
                    // active() is checked again after the original load, so a switch-off or a
                    // change to native support in the meantime returns the original unchanged.
                    if (!active() || chain.getArg(1) == null) {
                        return original;
                    }
                    ApplicationInfo info = (ApplicationInfo) appInfoField.get(chain.getArg(1));
                    if (info == null) {
                        return original;
                    }
                    Context context = (Context) chain.getArg(0);
                    return SystemIconPackClient.decorate(context, info.packageName, null,
                            info.uid / 100000, 0, (Drawable) original,
                            icon -> badged(getBadgedIcon, context, icon, info));
                }, Context.class, appEntry);
        // This hook does not wrap the original call in nativeScope and does not check active()
        // before it runs.
        installer.hook("com.android.settingslib.applications.AppUtils", "getIconFromCache", chain -> {
                    Object original = chain.proceed();
                    if (!active() || chain.getArg(0) == null) {
                        return original;
                    }
                    ApplicationInfo info = (ApplicationInfo) appInfoField.get(chain.getArg(0));
                    Context context = (Context) currentApplication.invoke(null);
                    if (info == null || context == null) {
                        return original;
                    }
                    return SystemIconPackClient.decorate(context, info.packageName, null,
                            info.uid / 100000, 0, (Drawable) original,
                            icon -> badged(getBadgedIcon, context, icon, info));
                }, appEntry);

        // Both names are handed to deoptimize for every declared overload, not only the signatures
        // hooked above.
        Class<?> appUtils = classLoader.loadClass("com.android.settingslib.applications.AppUtils");
        for (Method method : appUtils.getDeclaredMethods()) {
            if (method.getName().equals("getIcon") || method.getName().equals("getIconFromCache")) {
                deoptimize.accept(method);
            }
        }
    }

    /**
     * On a reflective failure it logs and returns the icon unbadged; runtime exceptions propagate.
     */
    private Drawable badged(Method getBadgedIcon, Context context, Drawable icon,
            ApplicationInfo appInfo) {
        try {
            return (Drawable) getBadgedIcon.invoke(null, context, icon,
                    UserHandle.getUserHandleForUid(appInfo.uid));
        } catch (ReflectiveOperationException exception) {
            log.accept("Cannot badge settings pack icon", exception);
            return icon;
        }
    }
}
