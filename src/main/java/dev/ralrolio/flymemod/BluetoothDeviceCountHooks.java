/*
 * Rewrites the Bluetooth secondary label on two quick-settings tiles when more than one device is
 * connected and the label is exactly the system's plural device-count text. install resolves every
 * class, field, method and the plural resource id by reflection once, then registers hooks that
 * run the original method first and post-process its label. replace gathers the device count and
 * the system plural text, and replacement decides whether and how to rewrite it.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

final class BluetoothDeviceCountHooks {
    private static final String CONNECTIVITY = "com.flyme.systemui.qs.tiles.ConnectivityTile";
    private static final String BLUETOOTH = "com.android.systemui.qs.tiles.BluetoothTile";

    /**
     * All lookups run before any hook is registered, so a missing class or member throws before
     * anything is installed.
     */
    static void install(ClassLoader loader, SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        Class<?> connectivity = loader.loadClass(CONNECTIVITY), bluetooth = loader.loadClass(BLUETOOTH);
        Class<?> state = loader.loadClass("com.android.systemui.plugins.qs.QSTile$BooleanState");
        Field context = loader.loadClass("com.android.systemui.qs.tileimpl.QSTileImpl").getField("mContext");
        Field secondary = state.getField("secondaryLabel"), controller = connectivity.getField("bluetoothController");
        Field detailField = bluetooth.getField("mController");
        Method devices = loader.loadClass("com.android.systemui.statusbar.policy.BluetoothController").getMethod("getConnectedDevices");
        // getInt(null) reads the static resource id once; both hooks share it.
        int numDevices = loader.loadClass("com.android.systemui.res.R$plurals").getField("quick_settings_bluetooth_secondary_label_num_devices").getInt(null);

        Method updateState = connectivity.getDeclaredMethod("updateBluetoothState", state, Object.class);
        Method detailLabel = bluetooth.getDeclaredMethod("getSecondaryLabel", boolean.class, boolean.class, boolean.class, boolean.class);
        // The original fills the state first, and then its secondaryLabel is overwritten in place.
        // The method's own return value passes through unchanged.
        installer.hook(CONNECTIVITY, "updateBluetoothState", chain -> {
            Object result = chain.proceed(), self = chain.getThisObject(), stateObject = chain.getArg(0);
            CharSequence oldLabel = (CharSequence) secondary.get(stateObject);
            String label = replace((Context) context.get(self), oldLabel, controller.get(self), devices, numDevices);
            if (label != null) secondary.set(stateObject, label);
            return result;
        }, state, Object.class);
        // Here the label is the return value itself, so a null from replace keeps the original
        // result.
        installer.hook(BLUETOOTH, "getSecondaryLabel", chain -> {
            Object result = chain.proceed(), self = chain.getThisObject();
            String label = replace((Context) context.get(self), (CharSequence) result, detailField.get(self), devices, numDevices);
            return label != null ? label : result;
        }, boolean.class, boolean.class, boolean.class, boolean.class);
        deoptimize.accept(updateState); deoptimize.accept(detailLabel);
        // Matching by name catches every handleUpdateState overload declared on either tile.
        for (Class<?> tile : new Class<?>[]{connectivity, bluetooth})
            for (Method method : tile.getDeclaredMethods())
                if (method.getName().equals("handleUpdateState")) deoptimize.accept(method);
    }

    private static String replace(Context context, CharSequence oldLabel, Object tileController,
            Method devices, int numDevices) throws ReflectiveOperationException {
        // A null return tells both hooks to leave the label alone.
        if (oldLabel == null || oldLabel.length() == 0) return null;
        List<?> connected = (List<?>) devices.invoke(tileController);
        // With zero or one device the system label is kept.
        if (connected == null || connected.size() <= 1) return null;
        int count = connected.size();
        Resources resources = context.getResources();
        // count is passed twice, once to pick the plural form and once as its format argument.
        String quantityLabel = resources.getQuantityString(numDevices, count, count);
        return replacement(oldLabel, quantityLabel, count,
                resources.getConfiguration().getLocales().get(0));
    }

    // Only rewrites the label when it is exactly the system's plural device-count text.
    static String replacement(CharSequence oldLabel, String quantityLabel, int count, Locale locale) {
        // count is rechecked because replacement can be called directly. Example: with count 3,
        // English locale and a label equal to quantityLabel, the result is "3 devices".
        if (count <= 1 || oldLabel == null || !quantityLabel.contentEquals(oldLabel)) return null;
        // Digits are grouped per locale, so 1234 becomes "1,234" in English.
        String number = NumberFormat.getIntegerInstance(locale).format(count);
        return switch (locale.getLanguage()) {
            case "ja" -> number + " 台のデバイス";
            // The Traditional form is chosen by the Hant script or a TW, HK or MO region. Any
            // other zh locale gets the Simplified form.
            case "zh" -> number + ("Hant".equals(locale.getScript())
                || "TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry())
                || "MO".equals(locale.getCountry()) ? " 個裝置" : " 个设备");
            default -> number + " devices";
        };
    }
}
