/*
 * Serves ordered network tile broadcasts inside SystemUI. The constructor resolves the SystemUI
 * mobile data controller class and checks every reflected method up front, and capture later
 * supplies the live controller that all reflective calls use. install registers the receiver once
 * the application has been created. Each request names a kind, may flip it, then re-reads the live
 * state and replies with a Bundle holding a Tile state, a subtitle and sometimes a label.
 */
package dev.ralrolio.flymemod;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.telephony.SubscriptionInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Answers network tile broadcasts inside SystemUI with the state of Wi-Fi, Bluetooth, mobile data
 * and the data SIM, toggling it on request.
 */
final class NetworkTileHooks {
    private final Class<?> mobileType;
    private final BiConsumer<String, Throwable> log;
    /**
     * Prevents a second receiver if onCreate runs again on this instance.
     */
    private boolean registered;
    /**
     * Null until capture runs, which makes mobile and SIM replies unavailable and
     * currentDataSimLabel return null.
     */
    private Object mobile;
    /**
     * Volatile so a supplier set on another thread is seen by the receiver, which reads it on
     * every mobile or SIM request.
     */
    private volatile BooleanSupplier outsideLabels = () -> false;

    NetworkTileHooks(ClassLoader systemUiLoader, BiConsumer<String, Throwable> log)
            throws ReflectiveOperationException {
        this.log = log;
        mobileType = systemUiLoader.loadClass("com.flyme.systemui.statusbar.policy.MobileDataController");
        // getMethod throws NoSuchMethodException for any missing method, so an incompatible
        // controller fails at construction rather than on the first broadcast.
        for (String name : new String[] {"isMobileDataEnabled", "isMobileDataSupported", "isDualEnabled",
                "isSimSwitching", "getActiveSubscriptionInfoList", "getDefaultDataSubscriptionInfo"})
            mobileType.getMethod(name);
        mobileType.getMethod("isMobileDataClickable", boolean.class);
        mobileType.getMethod("setMobileDataEnabled", boolean.class);
        mobileType.getMethod("setDefaultDataSubId", int.class);
        mobileType.getMethod("isSubRadioOn", SubscriptionInfo.class);
    }

    void capture(Object controller) {
        mobile = controller;
    }

    void setOutsideLabels(BooleanSupplier enabled) {
        outsideLabels = enabled == null ? () -> false : enabled;
    }

    /** Display name of the default data SIM, "SIM n" when it has none, or null when unavailable. */
    String currentDataSimLabel() {
        if (mobile == null) return null;
        try {
            SubscriptionInfo current = (SubscriptionInfo) call("getDefaultDataSubscriptionInfo");
            if (current == null) return null;
            CharSequence display = current.getDisplayName();
            if (display != null && !display.toString().isBlank()) return display.toString();
            // Slot indexes start at 0, so slot 0 is reported as SIM 1.
            return "SIM " + (current.getSimSlotIndex() + 1);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private Object call(String name, Class<?>[] types, Object... args)
            throws ReflectiveOperationException {
        // Looks the method up again on every call and invokes it on the captured controller; an
        // exception thrown inside surfaces as InvocationTargetException.
        return mobileType.getMethod(name, types).invoke(mobile, args);
    }

    private Object call(String name) throws ReflectiveOperationException {
        return call(name, new Class<?>[0]);
    }

    void install(SignalHooks.Installer installer) {
        installer.hook("com.android.systemui.SystemUIApplication", "onCreate", chain -> {
            // The original onCreate runs first, so the context is set up before the receiver is
            // registered.
            Object result = chain.proceed();
            Context context = (Context) chain.getThisObject();
            // The process-name check limits registration to the main SystemUI process, because the
            // same application class can start in its other processes too.
            if (!registered && "com.android.systemui".equals(Application.getProcessName())) {
                // Senders must hold the control permission; callbacks run on the main looper, and
                // the receiver is exported so other apps that hold the permission can reach it.
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent i) {
                        // Result data and extras only reach the sender for ordered broadcasts, so
                        // other deliveries are ignored.
                        if (!isOrderedBroadcast()
                                || !NetworkTileService.ACTION.equals(i.getAction())) return;
                        try {
                            boolean toggle = i.getBooleanExtra("toggle", false);
                            KeyguardManager km = c.getSystemService(KeyguardManager.class);
                            // Toggling is refused while the device is locked or its lock state
                            // cannot be read; the reply then carries only a message, and the
                            // result code stays as the sender set it.
                            if (toggle && (km == null || km.isDeviceLocked())) {
                                setResultData("请先解锁设备");
                                return;
                            }
                            // RESULT_OK is set only after the extras are in place; an exception
                            // skips it and sets an error message instead.
                            setResultExtras(state(c, i.getStringExtra("kind"), toggle));
                            setResultCode(Activity.RESULT_OK);
                        } catch (Exception e) {
                            setResultData("暂时无法操作，请检查系统状态");
                            log.accept("Cannot handle network tile", e);
                        }
                    }
                }, new IntentFilter(NetworkTileService.ACTION),
                        NetworkTileService.PERMISSION, new Handler(Looper.getMainLooper()),
                        Context.RECEIVER_EXPORTED);
                registered = true;
            }
            return result;
        });
    }

    private Bundle state(Context c, String kind, boolean toggle) throws ReflectiveOperationException {
        boolean on;
        boolean available;
        String subtitle;
        String label = null;
        if ("wifi".equals(kind)) {
            WifiManager wm = c.getSystemService(WifiManager.class);
            // A missing WifiManager reads as WIFI_STATE_UNKNOWN, so togglable is false and wm is
            // never dereferenced while null.
            int s = wm == null ? WifiManager.WIFI_STATE_UNKNOWN : wm.getWifiState();
            boolean togglable = wm != null && (s == WifiManager.WIFI_STATE_ENABLED || s == WifiManager.WIFI_STATE_DISABLED);
            boolean was = s == WifiManager.WIFI_STATE_ENABLED;
            // Only the stable enabled and disabled states are flipped; a rejected request throws
            // into the receiver's error path.
            if (toggle && togglable && !wm.setWifiEnabled(!was)) throw new IllegalStateException("Wi-Fi toggle rejected");
            // The state is re-read after the request, and a transitional state such as enabling
            // maps to unavailable with the in-progress subtitle.
            int now = wm == null ? WifiManager.WIFI_STATE_UNKNOWN : wm.getWifiState();
            on = now == WifiManager.WIFI_STATE_ENABLED;
            available = now == WifiManager.WIFI_STATE_ENABLED || now == WifiManager.WIFI_STATE_DISABLED;
            subtitle = available ? (on ? "已开启" : "已关闭") : "正在切换或不可用";
            if (on && wm != null) {
                WifiInfo info = wm.getConnectionInfo();
                String ssid = info == null ? null : info.getSSID();
                if (ssid != null && !ssid.isBlank() && !"<unknown ssid>".equals(ssid)) {
                    // Strips the double quotes Android puts around UTF-8 SSIDs, so "Home" in
                    // quotes becomes Home; a bare pair of quotes becomes blank and gives no label.
                    if (ssid.length() >= 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"')
                        ssid = ssid.substring(1, ssid.length() - 1);
                    if (!ssid.isBlank()) label = ssid;
                }
            }
        } else if ("bluetooth".equals(kind)) {
            BluetoothManager bm = c.getSystemService(BluetoothManager.class);
            BluetoothAdapter ad = bm == null ? null : bm.getAdapter();
            // -1 stands for no adapter and matches no BluetoothAdapter state, so the tile reads as
            // off and unavailable, and ad is only used when togglable holds.
            int s = ad == null ? -1 : ad.getState();
            boolean togglable = s == BluetoothAdapter.STATE_ON || s == BluetoothAdapter.STATE_OFF;
            boolean was = s == BluetoothAdapter.STATE_ON;
            if (toggle && togglable && !(was ? ad.disable() : ad.enable()))
                throw new IllegalStateException("Bluetooth toggle rejected");
            int now = ad == null ? -1 : ad.getState();
            on = now == BluetoothAdapter.STATE_ON;
            available = now == BluetoothAdapter.STATE_ON || now == BluetoothAdapter.STATE_OFF;
            subtitle = available ? (on ? "已开启" : "已关闭") : "正在切换或不可用";
        } else if ("mobile".equals(kind) || "sim".equals(kind)) {
            if (mobile == null) return result(false, false, "移动网络尚未就绪");
            boolean airplane = Settings.Global.getInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0)
                    != 0;
            // In outside-label mode both kinds act as the mobile data tile, labelled with the data SIM.
            boolean forceOverride = outsideLabels.getAsBoolean();
            if ("mobile".equals(kind) || forceOverride) {
                // Available only when the controller supports mobile data, airplane mode is off
                // and isMobileDataClickable(false) returns true.
                available = (boolean) call("isMobileDataSupported") && !airplane
                        && (boolean) call("isMobileDataClickable", new Class<?>[] {boolean.class}, false);
                boolean was = (boolean) call("isMobileDataEnabled");
                if (toggle && available) call("setMobileDataEnabled", new Class<?>[] {boolean.class}, !was);
                on = (boolean) call("isMobileDataEnabled");
                subtitle = available ? (on ? "已开启" : "已关闭") : "当前不可用";
                // This returns early with the data SIM name, or a generic mobile data label, plus
                // a flag asking for the plain mobile icon, so a sim request never reaches the SIM
                // branch.
                if (forceOverride) {
                    String simName = currentDataSimLabel();
                    String forced = simName != null ? simName : "移动数据";
                    Bundle out = result(on, available, subtitle);
                    out.putString("label", forced);
                    out.putBoolean("use_plain_mobile_icon", true);
                    return out;
                }
            } else {
                // The candidates are active subscriptions whose radio is on, sorted by slot, so
                // switching cycles slot 0, slot 1 and onward.
                List<SubscriptionInfo> subscriptions = new ArrayList<>();
                Object rawSubs = call("getActiveSubscriptionInfoList");
                if (rawSubs instanceof List<?> active) {
                    for (Object value : active)
                        if (value instanceof SubscriptionInfo sub
                                && (boolean) call("isSubRadioOn", new Class<?>[] {SubscriptionInfo.class}, sub))
                            subscriptions.add(sub);
                }
                subscriptions.sort(Comparator.comparingInt(SubscriptionInfo::getSimSlotIndex));
                SubscriptionInfo current = (SubscriptionInfo) call("getDefaultDataSubscriptionInfo");
                // Switching needs at least two candidates, dual mode enabled and airplane mode
                // off.
                boolean switchAvailable = !airplane && subscriptions.size() > 1 && (boolean) call("isDualEnabled");
                if (toggle && switchAvailable) {
                    // currentIndex stays -1 when there is no current data SIM or it is not a
                    // candidate, so (-1 + 1) % n picks the first one; with two SIMs and the second
                    // one current, (1 + 1) % 2 = 0 wraps back to the first.
                    int currentIndex = -1;
                    for (int i = 0; i < subscriptions.size(); i++)
                        if (current != null && subscriptions.get(i).getSubscriptionId() == current.getSubscriptionId())
                            currentIndex = i;
                    SubscriptionInfo next = subscriptions.get((currentIndex + 1) % subscriptions.size());
                    call("setDefaultDataSubId", new Class<?>[] {int.class}, next.getSubscriptionId());
                    current = (SubscriptionInfo) call("getDefaultDataSubscriptionInfo");
                }
                boolean switching = (boolean) call("isSimSwitching");
                // A switch in progress keeps the tile unavailable even when the other conditions
                // hold.
                switchAvailable = switchAvailable && !switching;
                on = current != null;
                // Falls back to SIM n (slot plus one) when the display name is missing or blank,
                // and to a generic switch label when there is no data SIM.
                boolean unnamed = current != null
                        && (current.getDisplayName() == null || current.getDisplayName().toString().isBlank());
                label = current == null ? "切换数据卡"
                        : unnamed ? "SIM " + (current.getSimSlotIndex() + 1) : current.getDisplayName().toString();
                subtitle = switching ? "正在切换数据卡"
                        : current == null ? "无数据卡"
                                : unnamed ? "SIM " + (current.getSimSlotIndex() + 1)
                                        : "SIM " + (current.getSimSlotIndex() + 1) + " · " + current.getDisplayName();
                Bundle simResult = result(on, switchAvailable, subtitle);
                // Slot of the default data SIM, or -1 when there is none.
                int defaultSlot = current == null ? -1 : current.getSimSlotIndex();
                simResult.putInt("data_sim_slot", defaultSlot);
                simResult.putString("subtitle", subtitle);
                simResult.putString("label", label);
                return simResult;
            }
        } else throw new IllegalArgumentException("Unknown network tile");
        Bundle result = result(on, available, subtitle);
        // Only Wi-Fi sets a label here, and only for a connected network with a usable SSID.
        if (label != null) result.putString("label", label);
        return result;
    }

    private static Bundle result(boolean on, boolean available, String subtitle) {
        Bundle result = new Bundle();
        // Unavailable overrides on: mobile data that is enabled but not clickable still reports
        // STATE_UNAVAILABLE.
        result.putInt("state", available ? (on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE)
                : Tile.STATE_UNAVAILABLE);
        result.putString("subtitle", subtitle);
        return result;
    }
}
