/*
 * Hooks onResume on two device-information settings pages. After the page's own resume runs, it
 * adds, refreshes or removes one extra read-only row: the kernel version on one page, the battery
 * design capacity on the other. Each row is switched on or off by a boolean in the shared
 * preferences, keyed by its preference key. The new row is placed directly after an existing
 * reference row. All reflective lookups happen once, at install time. If any of them fails, that
 * page is logged and left unhooked, while the other page is still tried.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.Os;
import android.system.StructUtsname;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

final class DeviceInfoExtrasHooks {
    /**
     * Supplies the per-row enable toggles.
     */
    private final SharedPreferences preferences;
    private final BiConsumer<String, Throwable> log;

    DeviceInfoExtrasHooks(SharedPreferences preferences, BiConsumer<String, Throwable> log) {
        this.preferences = preferences;
        this.log = log;
    }

    /**
     * The two pages are installed independently, so a failure on the first does not stop the
     * second.
     */
    void install(ClassLoader classLoader, ThemeColorHooks.Installer installer) {
        installPage(classLoader, installer, "FlymeAndroidVersionFragment", "android_version",
                "android_version_kernel", "内核版本", true);
        installPage(classLoader, installer, "FlymeStatus", "battery_level",
                "status_battery_capacity", "电池容量", false);
    }

    private void installPage(ClassLoader classLoader, ThemeColorHooks.Installer installer, String pageName,
                             String referenceKey, String preferenceKey, String title, boolean kernel) {
        try {
            // If any class, method or field here is missing, the whole page is skipped through the
            // outer catch and no hook is installed.
            Class<?> page = classLoader.loadClass("com.meizu.settings.deviceinfo." + pageName);
            Class<?> preference = classLoader.loadClass("androidx.preference.Preference");
            Class<?> group = classLoader.loadClass("androidx.preference.PreferenceGroup");
            Method findPreference = page.getMethod("findPreference", CharSequence.class);
            Method pageContext = page.getMethod("getContext");
            Field preferenceGroup = preference.getDeclaredField("mParentGroup");
            preferenceGroup.setAccessible(true);
            Method addPreference = group.getMethod("addPreference", preference);
            Method removePreference = group.getMethod("removePreference", preference);
            Method resume = page.getMethod("onResume");
            Method setSummary = preference.getMethod("setSummary", CharSequence.class);
            // Only one of formatKernel and powerProfileClass is resolved, depending on kernel; the
            // other stays null. The summary branch later picks the one that matches the same flag.
            Method formatKernel = kernel ? classLoader.loadClass("com.android.settingslib.DeviceInfoUtils")
                    .getMethod("formatKernelVersion", Context.class, StructUtsname.class) : null;
            Class<?> powerProfileClass = kernel ? null : classLoader.loadClass("com.android.internal.os.PowerProfile");
            String preferenceId = "flymemod_" + preferenceKey;
            // Calls proceed first, so the page's own rows already exist and the original result is
            // always what gets returned.
            installer.hook(resume, chain -> {
                Object result = chain.proceed();
                // The onResume found with getMethod may be declared on a superclass, so the hook
                // can also fire for other page classes. Those are passed through unchanged.
                if (!page.isInstance(chain.getThisObject())) return result;
                try {
                    Object owner = chain.getThisObject();
                    Object existing = findPreference.invoke(owner, preferenceId);
                    // When the toggle is off, any row added earlier is detached from its parent
                    // group, so switching the toggle off takes effect on the next resume.
                    if (!preferences.getBoolean(preferenceKey, false)) {
                        if (existing != null) removePreference.invoke(preferenceGroup.get(existing), existing);
                        return result;
                    }
                    Context context = (Context) pageContext.invoke(owner);
                    if (context == null) return result;
                    CharSequence summary = kernel
                            ? (CharSequence) formatKernel.invoke(null, context, Os.uname())
                            : formatBatteryCapacity(powerProfileClass, context);
                    // When the row already exists, only its summary is refreshed, which avoids
                    // adding a duplicate on every resume.
                    if (existing != null) {
                        setSummary.invoke(existing, summary);
                        return result;
                    }
                    Object reference = findPreference.invoke(owner, referenceKey);
                    // Without the reference row or its parent group there is no anchor for the new
                    // row, so nothing is added.
                    if (reference == null) return result;
                    Object parent = preferenceGroup.get(reference);
                    if (parent == null) return result;
                    Object item = preference.getConstructor(Context.class).newInstance(context);
                    preference.getMethod("setKey", String.class).invoke(item, preferenceId);
                    preference.getMethod("setTitle", CharSequence.class).invoke(item, title);
                    // Non-persistent, not selectable and not enabled, so the row only displays a
                    // value and never stores one. setShouldDisableView(false) keeps it from being
                    // drawn as greyed out.
                    preference.getMethod("setPersistent", boolean.class).invoke(item, false);
                    preference.getMethod("setSelectable", boolean.class).invoke(item, false);
                    preference.getMethod("setEnabled", boolean.class).invoke(item, false);
                    preference.getMethod("setShouldDisableView", boolean.class).invoke(item, false);
                    Method setOrder = preference.getMethod("setOrder", int.class);
                    int count = ((Number) group.getMethod("getPreferenceCount").invoke(parent)).intValue();
                    List<Object> children = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        children.add(group.getMethod("getPreference", int.class).invoke(parent, i));
                    }
                    // Space existing orders by two so the new item fits right after the reference preference.
                    for (int i = 0; i < children.size(); i++) {
                        setOrder.invoke(children.get(i), i * 2);
                    }
                    // For example, with children [A, ref, C] the loop above assigns orders 0, 2
                    // and 4. The reference is at index 1, so the new row gets order 3 and sorts
                    // between ref and C.
                    setOrder.invoke(item, children.indexOf(reference) * 2 + 1);
                    setSummary.invoke(item, summary);
                    addPreference.invoke(parent, item);
                } catch (ReflectiveOperationException | RuntimeException error) {
                    // A failure on a single resume is logged and the page's original result is
                    // still returned.
                    log.accept("Cannot update Flyme device information: " + pageName, error);
                }
                return result;
            });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            log.accept("Cannot resolve Flyme device information: " + pageName, error);
        }
    }

    /**
     * Builds a new PowerProfile on every call and rounds the capacity. For example, 4999.6 becomes
     * "5000 mAh". A non-finite or non-positive value returns the fixed fallback string instead.
     */
    private static CharSequence formatBatteryCapacity(Class<?> powerProfileClass, Context context)
            throws ReflectiveOperationException {
        Object profile = powerProfileClass.getConstructor(Context.class).newInstance(context);
        double capacity = ((Number) powerProfileClass.getMethod("getBatteryCapacity").invoke(profile)).doubleValue();
        return Double.isFinite(capacity) && capacity > 0
                ? Math.round(capacity) + " mAh"
                : "无法获取";
    }
}
