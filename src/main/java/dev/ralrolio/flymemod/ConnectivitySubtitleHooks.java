/*
 * Clears or hides the secondary label of the Wi-Fi, Bluetooth and combined connectivity Quick
 * Settings tiles whenever their state reads as off. It works at two levels. Hooks on the tiles'
 * state-update methods blank the state's secondaryLabel after the original code has filled it.
 * Hooks on the tile views' handleStateChanged empty and collapse the subtitle TextView once the
 * view has applied a state. Both levels use the same isDisabled rule, so the state object and the
 * view agree on what counts as off.
 */
package dev.ralrolio.flymemod;

import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;

final class ConnectivitySubtitleHooks {
    private static final String CONNECTIVITY_TILE =
            "com.flyme.systemui.qs.tiles.ConnectivityTile";
    private static final String WIFI_TILE =
            "com.flyme.systemui.qs.tiles.WifiTile";
    private static final String BLUETOOTH_TILE =
            "com.android.systemui.qs.tiles.BluetoothTile";
    private static final String TILE_VIEW =
            "com.android.systemui.qs.tileimpl.QSTileViewImpl";
    private static final String CONNECTIVITY_VIEW =
            "com.flyme.systemui.qs.tileimpl.ConnectivityQSTileViewImpl";

    private ConnectivitySubtitleHooks() {
    }

    /**
     * Every class is loaded by name from loader, so this must be the SystemUI class loader. Fields
     * are resolved once here and captured by the hook lambdas. The view classes are looked up only
     * after the tile hooks are handed to the installer, so a missing view class or field throws
     * after those hooks.
     */
    static void install(
            ClassLoader loader,
            SignalHooks.Installer installer,
            Consumer<Method> deoptimize
    ) throws ReflectiveOperationException {
        Class<?> state = loader.loadClass("com.android.systemui.plugins.qs.QSTile$State");
        Class<?> booleanState = loader.loadClass(
                "com.android.systemui.plugins.qs.QSTile$BooleanState");
        // getField finds only public fields, inherited ones included, so each of these must be
        // public on QSTile$State or QSTile$BooleanState.
        Field stateValue = state.getField("state");
        Field spec = state.getField("spec");
        Field secondaryLabel = state.getField("secondaryLabel");
        Field isTransient = state.getField("isTransient");
        Field value = booleanState.getField("value");
        Class<?> connectivityTile = loader.loadClass(CONNECTIVITY_TILE);
        Class<?> wifiTile = loader.loadClass(WIFI_TILE);
        Class<?> bluetoothTile = loader.loadClass(BLUETOOTH_TILE);

        // Both sub-state updaters share the (BooleanState, Object) signature, so one loop hooks
        // both; argument 0 is the state being filled.
        for (String name : new String[] {"updateWifiState", "updateBluetoothState"}) {
            Method method = connectivityTile.getDeclaredMethod(name, booleanState, Object.class);
            installer.hook(CONNECTIVITY_TILE, name, chain -> {
                // The original runs first so it has already written secondaryLabel; clearing
                // before proceed would be overwritten.
                Object result = chain.proceed();
                clearSubtitleWhenDisabled(
                        chain.getArg(0), stateValue, value, isTransient, secondaryLabel);
                return result;
            }, booleanState, Object.class);
            deoptimize.accept(method);
        }

        Method wifiHandle = wifiTile.getDeclaredMethod(
                "handleUpdateState", booleanState, Object.class);
        installer.hook(WIFI_TILE, "handleUpdateState", chain -> {
            Object result = chain.proceed();
            clearSubtitleWhenDisabled(
                    chain.getArg(0), stateValue, value, isTransient, secondaryLabel);
            return result;
        }, booleanState, Object.class);
        deoptimize.accept(wifiHandle);

        Method bluetoothHandle = bluetoothTile.getDeclaredMethod(
                "mzHandleUpdateState", booleanState, Object.class);
        installer.hook(BLUETOOTH_TILE, "mzHandleUpdateState", chain -> {
            Object result = chain.proceed();
            clearSubtitleWhenDisabled(
                    chain.getArg(0), stateValue, value, isTransient, secondaryLabel);
            return result;
        }, booleanState, Object.class);
        deoptimize.accept(bluetoothHandle);

        // Deoptimize every declared handleUpdateState overload of the tile classes.
        for (Class<?> owner : new Class<?>[] {
                connectivityTile, wifiTile, bluetoothTile }) {
            for (Method method : owner.getDeclaredMethods()) {
                if ("handleUpdateState".equals(method.getName())) {
                    deoptimize.accept(method);
                }
            }
        }

        // Hide the Wi-Fi and Bluetooth subtitles of the combined connectivity tile when off.
        Class<?> connectivityView = loader.loadClass(CONNECTIVITY_VIEW);
        // Like the state fields, these view fields are read with getField and must be public.
        Field wifiSubtitle = connectivityView.getField("wifiSubtitle");
        Field bluetoothSubtitle = connectivityView.getField("bluetoothSubtitle");
        Field wifiSnapshot = connectivityView.getField("lastWifiSnapshot");
        Field bluetoothSnapshot = connectivityView.getField("lastBluetoothSnapshot");
        installer.hook(CONNECTIVITY_VIEW, "handleStateChanged", chain -> {
            Object result = chain.proceed();
            Object view = chain.getThisObject();
            // Each snapshot is the last state the view kept for that half of the tile.
            // hideSubtitleViewIfDisabled checks booleanState.isInstance itself, so a plain State
            // snapshot is judged only on state and isTransient.
            hideSubtitleViewIfDisabled(wifiSnapshot.get(view),
                    (TextView) wifiSubtitle.get(view), booleanState,
                    stateValue, value, isTransient);
            hideSubtitleViewIfDisabled(bluetoothSnapshot.get(view),
                    (TextView) bluetoothSubtitle.get(view), booleanState,
                    stateValue, value, isTransient);
            return result;
        }, state);

        Class<?> tileView = loader.loadClass(TILE_VIEW);
        Field tileSecondaryLabel = tileView.getField("secondaryLabel");
        // The generic tile view is shared by all tiles, so only states whose spec names Wi-Fi or
        // Bluetooth are touched.
        installer.hook(TILE_VIEW, "handleStateChanged", chain -> {
            Object result = chain.proceed();
            Object stateValueObject = chain.getArg(0);
            // A null state skips the spec read, which would otherwise throw from Field.get.
            if (stateValueObject != null
                    && isWifiOrBluetoothSpec((String) spec.get(stateValueObject))) {
                hideSubtitleViewIfDisabled(stateValueObject,
                        (TextView) tileSecondaryLabel.get(chain.getThisObject()),
                        booleanState, stateValue, value, isTransient);
            }
            return result;
        }, state);
    }

    /**
     * Always passes hasBooleanValue as true, because every caller hooks a method whose first
     * parameter is a BooleanState. When disabled it writes an empty string.
     */
    private static void clearSubtitleWhenDisabled(
            Object state,
            Field stateValue,
            Field value,
            Field isTransient,
            Field secondaryLabel
    ) throws IllegalAccessException {
        if (state == null) {
            return;
        }
        if (isDisabled(state, true, stateValue, value, isTransient)) {
            secondaryLabel.set(state, "");
        }
    }

    /**
     * Only ever empties and hides the subtitle; nothing here makes it visible again.
     */
    private static void hideSubtitleViewIfDisabled(
            Object state,
            TextView subtitle,
            Class<?> booleanState,
            Field stateValue,
            Field value,
            Field isTransient
    ) throws IllegalAccessException {
        if (state == null || subtitle == null) {
            return;
        }
        if (isDisabled(state, booleanState.isInstance(state),
                stateValue, value, isTransient)) {
            // Both setters are guarded, so a subtitle that is already empty and GONE gets no
            // further calls on repeated state changes.
            if (subtitle.getText().length() > 0) {
                subtitle.setText("");
            }
            if (subtitle.getVisibility() != View.GONE) {
                subtitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only when the state is not transient, its state field is not 2, and it either
     * has no boolean value or that value is false. Example: isTransient false, state 1, value
     * false gives disabled; the same with value true does not; a plain State with state 0 is
     * disabled.
     */
    private static boolean isDisabled(
            Object state,
            boolean hasBooleanValue,
            Field stateValue,
            Field value,
            Field isTransient
    ) throws IllegalAccessException {
        if (isTransient.getBoolean(state)) {
            return false;
        }
        int tileState = stateValue.getInt(state);
        if (tileState == 2) {
            return false;
        }
        return !hasBooleanValue || !value.getBoolean(state);
    }

    /**
     * Exact matches only; any other spec, or null, returns false.
     */
    private static boolean isWifiOrBluetoothSpec(String spec) {
        return "wifi".equals(spec) || "bt".equals(spec) || "bluetooth".equals(spec);
    }
}
