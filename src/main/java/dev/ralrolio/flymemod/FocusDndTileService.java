/*
 * Quick-settings tile showing the current focus or Do Not Disturb mode. It asks the system UI over
 * an ordered broadcast, waits up to 1.2 s for a reply, and otherwise falls back to
 * FocusModeSupport work on a single background thread. Tile callbacks, the broadcast receiver and
 * the posted runnables all run on the main looper, so the listening, pending and generation fields
 * are only touched there. pending blocks overlapping requests, and generation lets a late reply or
 * timeout recognise that it belongs to a superseded request. While listening, a zen_mode settings
 * observer triggers refreshes.
 */
package dev.ralrolio.flymemod;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FocusDndTileService extends TileService {
    static final String PERMISSION = "dev.ralrolio.flymemod.permission.CONTROL_NETWORK_TILES";
    static final String ACTION = "dev.ralrolio.flymemod.action.FOCUS_DND_TILE";
    static final String SPEC = "custom(dev.ralrolio.flymemod/.FocusDndTileService)";
    static final String FULL_SPEC = "custom(dev.ralrolio.flymemod/dev.ralrolio.flymemod.FocusDndTileService)";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Tracks whether the zen_mode observer is registered; refresh-only requests are dropped while
     * false.
     */
    private boolean listening;
    /**
     * True from sending a request until its reply or fallback completes; clicks and refreshes are
     * ignored meanwhile.
     */
    private boolean pending;
    /**
     * Incremented for every request, timeout and destroy, so only the callback matching the latest
     * number acts.
     */
    private int generation;
    private final ContentObserver zenObserver = new ContentObserver(main) {
        @Override
        public void onChange(boolean selfChange) {
            // Refresh the tile when the system DND mode changes.
            if (listening) requestState(false);
        }
    };

    @Override
    public void onStartListening() {
        super.onStartListening();
        if (!listening) {
            listening = true;
            try {
                getContentResolver().registerContentObserver(
                        Settings.Global.getUriFor("zen_mode"), false, zenObserver);
            } catch (RuntimeException ignored) {
                // Without the observer the tile still refreshes each time it starts listening.
            }
        }
        // Shows the last saved snapshot right away, then asks for fresh state.
        applySnapshot(FocusModeSupport.loadLastOrDefault(
                this, FocusModeSupport.isSystemDndEnabled(this), false), null);
        requestState(false);
    }

    @Override
    public void onStopListening() {
        if (listening) {
            listening = false;
            try {
                getContentResolver().unregisterContentObserver(zenObserver);
            } catch (RuntimeException ignored) {
                // Registration may have failed; unregistering is only defensive cleanup.
            }
        }
        super.onStopListening();
    }

    @Override
    public void onDestroy() {
        listening = false;
        // Invalidates any in-flight reply or timeout so it does nothing after destruction.
        generation++;
        try {
            getContentResolver().unregisterContentObserver(zenObserver);
        } catch (RuntimeException ignored) {
            // Defensive cleanup only; the observer may never have been registered.
        }
        // Drops pending timeouts and posted tile updates.
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onClick() {
        super.onClick();
        if (pending) return;
        if (isLocked()) {
            // When the device is locked, the toggle waits until the user unlocks.
            unlockAndRun(() -> requestState(true));
        } else {
            requestState(true);
        }
    }

    private void requestState(boolean toggleSystem) {
        if (pending) return;
        // Refreshes need a listening tile, while toggles from a click go ahead regardless.
        if (!listening && !toggleSystem) return;
        pending = true;
        // For example, if this request is number 5, a reply carrying request 4 fails the check in
        // onReceive and is ignored.
        int request = ++generation;
        Intent intent = new Intent(ACTION)
                .setPackage("com.android.systemui")
                .putExtra("toggle", toggleSystem);
        Runnable timeout = () -> {
            // Acts only if this request is still current and unanswered; bumping generation makes
            // a reply that arrives later be ignored.
            if (generation == request && pending) {
                generation++;
                fallback(toggleSystem);
            }
        };
        main.postDelayed(timeout, 1200L);
        try {
            // SystemUI answers through the result of the ordered broadcast.
            sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent receivedIntent) {
                    if (generation != request) return;
                    main.removeCallbacks(timeout);
                    if (getResultCode() == Activity.RESULT_OK) {
                        // Only the OK path clears pending here; the other paths clear it through
                        // fallback's posted runnable.
                        pending = false;
                        applyBridgeResult(getResultExtras(false));
                    } else {
                        fallback(toggleSystem);
                    }
                }
            }, main, Activity.RESULT_CANCELED, null, null);
        } catch (RuntimeException ignored) {
            main.removeCallbacks(timeout);
            fallback(toggleSystem);
        }
    }

    private void applyBridgeResult(Bundle extras) {
        // With null extras the tile keeps its current look; pending was already cleared by the
        // caller.
        if (extras == null) return;
        // A missing "enabled" entry falls back to the live system DND state.
        boolean dnd = extras.getBoolean("enabled",
                FocusModeSupport.isSystemDndEnabled(this));
        FocusModeSupport.FocusKind kind = FocusModeSupport.FocusKind.DND;
        String kindName = extras.getString("kind");
        if (kindName != null) {
            try {
                // valueOf is case-sensitive, so the name must match a FocusKind constant exactly.
                kind = FocusModeSupport.FocusKind.valueOf(kindName);
            } catch (IllegalArgumentException ignored) {
                // Unknown kinds keep the DND default.
            }
        }
        String fallbackName = FocusModeSupport.defaultLabel(this, kind);
        String name = extras.getString("label", fallbackName);
        String summary = extras.getString("subtitle",
                dnd ? "已开启" : "已关闭");
        // Saved before display so later loadLastOrDefault calls can reuse this kind and name.
        FocusModeSupport.saveLastFocus(this, kind, name);
        Icon icon = null;
        byte[] png = extras.getByteArray("icon_png");
        // Empty or undecodable bytes leave icon null, so applySnapshot uses the resource icon for
        // the kind.
        if (png != null && png.length > 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (bitmap != null) icon = Icon.createWithBitmap(bitmap);
        }
        applySnapshot(new FocusModeSupport.FocusSnapshot(
                dnd, kind, name, summary, extras.getString("rule_id")), icon);
    }

    private void fallback(boolean toggleSystem) {
        io.execute(() -> {
            boolean current = FocusModeSupport.isSystemDndEnabled(this);
            boolean openedSettings = false;
            if (toggleSystem) {
                // Sets DND to the opposite of the current state; if that fails, the DND settings
                // screen is opened on the main thread.
                boolean applied = FocusModeSupport.toggleViaPolicyOrRoot(this, !current);
                if (!applied) {
                    openedSettings = true;
                    main.post(() -> FocusModeSupport.openDndSettings(this));
                }
            }
            FocusModeSupport.FocusSnapshot rootSnapshot = FocusModeSupport.queryViaRoot(this);
            // Prefers the root query; otherwise uses the saved snapshot with the live DND flag.
            FocusModeSupport.FocusSnapshot snapshot = rootSnapshot != null ? rootSnapshot
                    : FocusModeSupport.loadLastOrDefault(
                            this, FocusModeSupport.isSystemDndEnabled(this), false);
            // The tile update is skipped when the settings screen was opened and the tile has
            // stopped listening.
            boolean suppressUi = openedSettings && !listening;
            main.post(() -> {
                // pending is cleared on the main thread even when the update is skipped, so the
                // next click is accepted.
                pending = false;
                if (!suppressUi) applySnapshot(snapshot, null);
            });
        });
    }

    private void applySnapshot(FocusModeSupport.FocusSnapshot snapshot, Icon remoteIcon) {
        Tile tile = getQsTile();
        // getQsTile returns null while the tile is not bound, and nothing is updated then.
        if (tile == null) return;
        tile.setLabel(snapshot.name());
        tile.setIcon(remoteIcon != null ? remoteIcon : Icon.createWithResource(
                this, FocusModeSupport.iconRes(snapshot.kind())));
        tile.setState(snapshot.enabled() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        // Tile.setSubtitle exists only from API level 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.setSubtitle(snapshot.subtitle());
        }
        // Joins name and subtitle with a full-width comma for accessibility services.
        tile.setContentDescription(snapshot.name() + "，" + snapshot.subtitle());
        tile.updateTile();
    }
}
