/*
 * Corrects the Quick Settings Bluetooth secondary label when a tile is on but labelled with the
 * unconnected string. A hook on the controller compares the connected-device list before and after
 * a status fetch and sends message 2 to its handler when the list changed but the connection state
 * did not. Hooks on two tile update methods run the original first, then reload settings from the
 * tile's context and, if enabled, rewrite the label and state description with the sole device's
 * name or a plural device count.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class BluetoothConnectionLabelHooks {
    static void install(ClassLoader loader, SignalHooks.Installer installer,
            Consumer<Method> deoptimize, Consumer<Context> settings,
            BooleanSupplier enabled) throws ReflectiveOperationException {
        var controllerName =
                "com.android.systemui.statusbar.policy.BluetoothControllerImpl";
        var controller = loader.loadClass(controllerName);
        var model = loader.loadClass(
                "com.android.systemui.statusbar.policy.bluetooth.ConnectionStatusModel");
        var stateClass = loader.loadClass(
                "com.android.systemui.plugins.qs.QSTile$BooleanState");
        var deviceClass = loader.loadClass("com.android.settingslib.bluetooth.CachedBluetoothDevice");
        var getConnected = controller.getMethod("getConnectedDevices");
        var getDevices = controller.getMethod("getDevices");
        var isConnected = deviceClass.getMethod("isConnected");
        var getName = deviceClass.getMethod("getName");
        var connectionState = controller.getField("mConnectionState");
        var handler = controller.getField("mHandler");
        // Post a refresh when the connected devices changed but the connection state did not.
        installer.hook(controllerName,
                "onConnectionStatusFetched", chain -> {
                    var owner = chain.getThisObject();
                    int previousState = connectionState.getInt(owner);
                    // The list is read before proceed so the comparison sees the pre-fetch
                    // devices; List.equals compares element by element in order.
                    var before = (List<?>) getConnected.invoke(owner);
                    var result = chain.proceed();
                    if (enabled.getAsBoolean() && previousState == connectionState.getInt(owner)
                            && !before.equals(getConnected.invoke(owner))) {
                        ((Handler) handler.get(owner)).sendEmptyMessage(2);
                    }
                    return result;
                }, model);
        deoptimize.accept(controller.getDeclaredMethod(
                "onConnectionStatusFetched", model));

        var tileClass = loader.loadClass("com.android.systemui.qs.tileimpl.QSTileImpl");
        var context = tileClass.getField("mContext");
        var secondary = stateClass.getField("secondaryLabel");
        var value = stateClass.getField("value");
        var transientState = stateClass.getField("isTransient");
        var stringRes = loader.loadClass("com.android.systemui.res.R$string");
        var pluralRes = loader.loadClass("com.android.systemui.res.R$plurals");
        // String and plural ids are read from static fields of SystemUI's R classes once, at
        // install time.
        int disconnected = stringRes.getField(
                "quick_settings_unconnected_label").getInt(null);
        int deviceCount = pluralRes.getField(
                "quick_settings_bluetooth_secondary_label_num_devices").getInt(null);
        // Each row gives the tile class, its update method and the field holding its Bluetooth
        // controller.
        String[][] targets = {
                {"com.flyme.systemui.qs.tiles.ConnectivityTile",
                        "updateBluetoothState", "bluetoothController"},
                {"com.android.systemui.qs.tiles.BluetoothTile",
                        "mzHandleUpdateState", "mController"}
        };
        for (var target : targets) {
            var tile = loader.loadClass(target[0]);
            var tileController = tile.getField(target[2]);
            // The original runs first; the new state argument is then edited in place and the
            // original result is returned.
            installer.hook(target[0], target[1], chain -> {
                var result = chain.proceed();
                var owner = chain.getThisObject();
                var next = chain.getArg(0);
                var tileContext = (Context) context.get(owner);
                settings.accept(tileContext);
                var label = (CharSequence) secondary.get(next);
                // The state is left alone if the feature is off, the tile is off or transient,
                // there is no label, or the label differs from the unconnected string.
                if (!enabled.getAsBoolean() || !value.getBoolean(next)
                        || transientState.getBoolean(next) || label == null
                        || !tileContext.getString(disconnected).contentEquals(label)) {
                    return result;
                }
                var bluetooth = tileController.get(owner);
                // Only a BluetoothControllerImpl is queried, since the field may hold another
                // type.
                if (!controller.isInstance(bluetooth)) return result;
                var connected = new ArrayList<>();
                for (var device : (Collection<?>) getDevices.invoke(bluetooth)) {
                    if (Boolean.TRUE.equals(isConnected.invoke(device))) {
                        connected.add(device);
                    }
                }
                if (connected.isEmpty()) return result;
                // Example: one device named X yields X; a null or blank name, or three devices,
                // yields the plural string with count 3.
                var text = connected.size() == 1
                        ? (String) getName.invoke(connected.get(0)) : null;
                if (text == null || text.isBlank()) {
                    text = tileContext.getResources().getQuantityString(
                            deviceCount, connected.size(), connected.size());
                }
                secondary.set(next, text);
                // Unlike the other fields, stateDescription is looked up on every call.
                stateClass.getField("stateDescription").set(next, text);
                return result;
            }, stateClass, Object.class);
            deoptimize.accept(tile.getDeclaredMethod(
                    target[1], stateClass, Object.class));
            // Every overload named handleUpdateState is handed to the deoptimize callback as well.
            for (var method : tile.getDeclaredMethods()) {
                if (method.getName().equals("handleUpdateState")) {
                    deoptimize.accept(method);
                }
            }
        }
    }
}
