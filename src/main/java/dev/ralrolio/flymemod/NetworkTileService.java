/*
 * Quick settings tiles for Wi-Fi, Bluetooth, mobile data and the data SIM share one query loop.
 * Each query sends SystemUI an ordered broadcast that carries the tile kind and whether to toggle,
 * and the result extras become the tile's label, state, subtitle and icon. If nothing answers
 * within 1500 ms, or the send throws, the tile reads global settings instead; on a click it then
 * runs the subclass root command or opens its settings screens. The pending flag and the
 * generation counter are shared by every callback, so only the newest request can finish.
 */
package dev.ralrolio.flymemod;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Base for network quick settings tiles: asks SystemUI for the tile state with an ordered broadcast
 * and falls back to global settings, a root command or a settings screen when it gets no answer. */
public abstract class NetworkTileService extends TileService {
    /**
     * Action of the request broadcast; only receivers that register for it can answer a query.
     */
    static final String ACTION = "dev.ralrolio.flymemod.action.NETWORK_TILE";
    static final String PERMISSION = "dev.ralrolio.flymemod.permission.CONTROL_NETWORK_TILES";
    /**
     * The broadcast receiver, the timeouts, the refreshes and the end of each root command all run
     * on the main looper, so listening, pending and generation are only changed on that thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single background thread runs root commands, so at most one runs at a time; it is shut
     * down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Passive re-query with toggle off, re-posted after each answer while the tile is listening.
     */
    private final Runnable refresh = () -> query(false);
    /**
     * pending is true from the send until finish applies a state or the fallback click completes;
     * meanwhile clicks and new queries are dropped.
     */
    private boolean listening, pending;
    /**
     * Raised for every request and again on timeout or destroy, so any callback holding an older
     * number returns without effect.
     */
    private int generation;

    @Override public void onStartListening() {
        // Shows the settings-based state at once so the tile is not blank while SystemUI answers.
        super.onStartListening(); listening = true; applyTile(fallbackState()); query(false);
    }
    /**
     * An in-flight query still completes, but it schedules no further refresh because listening is
     * now false.
     */
    @Override public void onStopListening() { listening = false; main.removeCallbacks(refresh); super.onStopListening(); }
    @Override public void onDestroy() {
        // Raising generation turns any outstanding receiver answer or timeout into a no-op.
        listening = false; generation++; main.removeCallbacksAndMessages(null); io.shutdownNow();
        super.onDestroy();
    }
    @Override public void onClick() {
        super.onClick();
        // Taps during an unfinished query or root command are ignored rather than queued.
        if (pending) return;
        // On a locked screen the toggle runs only after the user unlocks.
        if (isLocked()) unlockAndRun(() -> query(true)); else query(true);
    }

    private void query(boolean toggle) {
        // Passive refreshes are skipped while not listening, but a click (toggle true) still goes
        // through.
        if (pending || !listening && !toggle) return;
        // Removing the queued refresh first keeps a passive query from starting right behind this
        // one.
        main.removeCallbacks(refresh); pending = true;
        int request = ++generation;
        // setPackage limits delivery to the SystemUI package; the kind extra tells the receiver
        // which tile is asking.
        Intent request_intent = new Intent(ACTION).setPackage("com.android.systemui")
                .putExtra("kind", kind()).putExtra("toggle", toggle);
        // Treat a missing answer as "no SystemUI support" and use the fallback.
        Runnable timeout = () -> { if (generation == request && pending) { generation++; finish(null, toggle, null); } };
        // The timeout fires only for this request and raises generation, so an answer that arrives
        // after 1500 ms is dropped.
        main.postDelayed(timeout, 1500);
        try {
            // The final receiver runs on the main handler with an initial result code of 0, so
            // unless a receiver upstream sets RESULT_OK the answer counts as no support.
            sendOrderedBroadcast(request_intent, null, new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    // Stale answer from an earlier request, or one that already timed out.
                    if (generation != request) return;
                    main.removeCallbacks(timeout);
                    // Result extras hold the tile state; the result data string, when present, is
                    // shown as an error on clicks.
                    finish(getResultCode() == Activity.RESULT_OK ? getResultExtras(false) : null, toggle, getResultData());
                }
            }, main, 0, null, null);
        } catch (RuntimeException e) { main.removeCallbacks(timeout); finish(null, toggle, null); }
    }

    /**
     * Three paths. With no result and a click, the fallback click runs and pending stays set until
     * the root command ends. With no result and no click, the settings state is shown and a retry
     * follows after 2000 ms. With a result, it is applied and a refresh follows after 1500 ms.
     */
    private void finish(Bundle result, boolean toggle, String error) {
        if (result == null) {
            if (toggle) { runFallbackClick(); return; }
            pending = false; applyTile(fallbackState());
            if (listening) main.postDelayed(refresh, 2000);
            return;
        }
        pending = false; applyTile(result);
        // Errors are shown only for clicks, so periodic refreshes stay silent.
        if (toggle && error != null) Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        if (listening) main.postDelayed(refresh, 1500);
    }

    private void runFallbackClick() {
        // The current state picks the command that flips it: for example, active Wi-Fi yields "svc
        // wifi disable".
        boolean active = fallbackState().getInt("state") == Tile.STATE_ACTIVE;
        String cmd = fallbackRootCommand(active);
        io.execute(() -> {
            // A null command, as DataSim returns, and a null return from runRoot both count as
            // failure.
            boolean ok = cmd != null && SystemSettingsKt.runRoot(cmd) != null;
            // Returns to the main thread, which owns pending and the tile.
            main.post(() -> {
                pending = false;
                if (ok) {
                    applyTile(fallbackState());
                    if (listening) main.postDelayed(refresh, 1200);
                } else FocusModeSupport.launchActivityAndCollapse(this, fallbackSettingsIntents());
            });
        });
    }

    /**
     * Keys missing from the bundle fall back to the resource label, an empty subtitle and the
     * inactive state; with no bound tile or no bundle, nothing changes.
     */
    private void applyTile(Bundle b) {
        Tile t = getQsTile();
        if (t == null || b == null) return;
        String subtitle = b.getString("subtitle", ""), label = b.getString("label", getString(label()));
        int state = b.getInt("state", Tile.STATE_INACTIVE);
        t.setLabel(label);
        // Goes through icon(Bundle) so a subclass can pick its icon from the whole state.
        t.setIcon(Icon.createWithResource(this, icon(b)));
        t.setState(state);
        // Tile subtitles exist only from API 29.
        if (Build.VERSION.SDK_INT >= 29) t.setSubtitle(subtitle);
        // For example, with an empty subtitle the description is the label followed by a bare
        // full-width comma.
        t.setContentDescription(label + "，" + subtitle);
        t.updateTile();
    }
    /**
     * A missing key or a failed read both yield def.
     */
    protected final int readGlobalInt(String key, int def) {
        try { return Settings.Global.getInt(getContentResolver(), key, def); }
        catch (RuntimeException e) { return def; }
    }
    /**
     * Writes the same keys that applyTile reads, so fallback states and SystemUI answers are
     * handled alike.
     */
    protected final Bundle makeState(boolean on, String subtitle) {
        Bundle b = new Bundle();
        b.putInt("state", on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        b.putString("label", getString(label()));
        b.putString("subtitle", subtitle);
        return b;
    }
    protected int icon(boolean active) { return icon(); }
    /**
     * A null bundle counts as inactive.
     */
    protected int icon(Bundle quickTileState) {
        return icon(quickTileState != null && quickTileState.getInt("state") == Tile.STATE_ACTIVE);
    }
    protected abstract String kind();
    protected abstract int label();
    protected abstract int icon();
    protected abstract Bundle fallbackState();
    protected abstract String fallbackRootCommand(boolean active);
    protected abstract List<Intent> fallbackSettingsIntents();

    public static final class Wifi extends NetworkTileService {
        @Override protected String kind() { return "wifi"; }
        @Override protected int label() { return R.string.network_tile_wifi; }
        @Override protected int icon() { return R.drawable.ic_control_wifi; }
        @Override protected Bundle fallbackState() {
            // WIFI_ON values 1 (enabled) and 2 (enabled in airplane mode) count as on; 3 is off under airplane mode.
            int wifiOn = readGlobalInt(Settings.Global.WIFI_ON, 0);
            boolean on = wifiOn == 1 || wifiOn == 2;
            return makeState(on, on ? "已开启" : "已关闭");
        }
        @Override protected String fallbackRootCommand(boolean active) { return active ? "svc wifi disable" : "svc wifi enable"; }
        /**
         * The list is passed in this order to FocusModeSupport.launchActivityAndCollapse when no
         * root command succeeds.
         */
        @Override protected List<Intent> fallbackSettingsIntents() { return List.of(new Intent("android.settings.panel.action.WIFI"), new Intent(Settings.ACTION_WIFI_SETTINGS), new Intent(Settings.ACTION_WIRELESS_SETTINGS)); }
    }
    public static final class Bluetooth extends NetworkTileService {
        @Override protected String kind() { return "bluetooth"; }
        @Override protected int label() { return R.string.network_tile_bluetooth; }
        @Override protected int icon() { return R.drawable.ic_control_bluetooth; }
        @Override protected Bundle fallbackState() {
            boolean on = readGlobalInt(Settings.Global.BLUETOOTH_ON, 0) != 0; return makeState(on, on ? "已开启" : "已关闭");
        }
        @Override protected String fallbackRootCommand(boolean active) { return active ? "cmd bluetooth_manager disable" : "cmd bluetooth_manager enable"; }
        @Override protected List<Intent> fallbackSettingsIntents() { return List.of(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), new Intent(Settings.ACTION_WIRELESS_SETTINGS)); }
    }
    /** Remembers the last known data SIM slot so the icon stays put while the SIM is being switched. */
    public static final class DataSim extends NetworkTileService {
        /**
         * -1 means no known slot, which gives the generic SIM icon.
         */
        private int lastDataSimSlot = -1;
        @Override protected String kind() { return "sim"; }
        @Override protected int label() { return R.string.network_tile_sim; }
        @Override protected int icon() { return R.drawable.ic_network_sim; }
        /**
         * The fallback always reports inactive and has no root command, so a click without a
         * SystemUI answer opens the settings list.
         */
        @Override protected Bundle fallbackState() { return makeState(false, "点击管理数据卡"); }
        @Override protected String fallbackRootCommand(boolean active) { return null; }
        @Override protected List<Intent> fallbackSettingsIntents() {
            return List.of(new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$MobileNetworkSettingsActivity")),
                    new Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS), new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
        /**
         * The plain-mobile flag wins. An explicit data_sim_slot is used next. Otherwise the
         * subtitle prefix sets the slot: "SIM 2 · x" gives 1 and the sim_2 icon. The switching
         * subtitle keeps the last slot, and any other subtitle resets it to -1.
         */
        @Override protected int icon(Bundle quickTileState) {
            if (quickTileState == null) return icon();
            if (quickTileState.getBoolean("use_plain_mobile_icon", false)) return R.drawable.ic_control_mobile;
            if (quickTileState.containsKey("data_sim_slot")) lastDataSimSlot = quickTileState.getInt("data_sim_slot", -1);
            else { String s = quickTileState.getString("subtitle", ""); if (s.startsWith("SIM 1 · ")) lastDataSimSlot = 0;
                else if (s.startsWith("SIM 2 · ")) lastDataSimSlot = 1; else if (!"正在切换数据卡".equals(s)) lastDataSimSlot = -1; }
            return switch (lastDataSimSlot) {
                case 0 -> R.drawable.ic_network_sim_1; case 1 -> R.drawable.ic_network_sim_2;
                default -> icon();
            };
        }
    }
    public static final class Mobile extends NetworkTileService {
        @Override protected String kind() { return "mobile"; }
        @Override protected int label() { return R.string.network_tile_mobile; }
        @Override protected int icon() { return R.drawable.ic_control_mobile; }
        @Override protected Bundle fallbackState() {
            boolean airplane = readGlobalInt(Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            // Airplane mode forces data off; a missing mobile_data key counts as on.
            boolean data = !airplane && readGlobalInt("mobile_data", 1) != 0;
            return makeState(data, data ? "已开启" : "已关闭");
        }
        @Override protected String fallbackRootCommand(boolean active) {
            return active ? "svc data disable" : "svc data enable";
        }
        @Override protected List<Intent> fallbackSettingsIntents() {
            return List.of(new Intent("android.settings.panel.action.INTERNET_CONNECTIVITY"),
                    new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$MobileNetworkSettingsActivity")),
                    new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS), new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }
}
