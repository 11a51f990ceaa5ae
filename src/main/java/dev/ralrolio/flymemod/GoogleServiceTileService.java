/*
 * Shows and flips a quick-settings tile for the global setting "cn_gms_core", which counts as on
 * when it reads 1. Every status check or click goes out as an ordered broadcast to the systemui
 * package, and the result code that comes back sets the tile state and an optional message. A
 * result of 0 means nothing answered; a click then falls back to writing the setting directly,
 * then through a root shell, and finally to opening a settings screen. The pending flags and the
 * request counter are only touched on the main thread. Together they keep one broadcast in flight
 * and drop replies that arrive after a newer request or a stop.
 */
package dev.ralrolio.flymemod;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GoogleServiceTileService extends TileService {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Runs on the main handler, so refresh executes on the same thread that owns the flag fields.
     */
    private final ContentObserver observer = new ContentObserver(main) {
        @Override public void onChange(boolean selfChange) { refresh(); }
    };

    private boolean listening;
    /**
     * True while a broadcast or fallback write is outstanding; pendingToggle records whether that
     * work came from a click rather than a status check.
     */
    private boolean pending;
    private boolean pendingToggle;
    private boolean notInstalled;
    /**
     * Message for the last failing result code, or null after success or a fallback.
     */
    private String unavailable;
    /**
     * Bumped by every send and on stop or destroy; a reply whose captured number no longer matches
     * is ignored.
     */
    private int request;

    @Override public void onStartListening() {
        super.onStartListening();
        // Guarded so repeated start calls never register the observer twice.
        if (!listening) {
            listening = true;
            try {
                getContentResolver().registerContentObserver(Settings.Global.getUriFor(GoogleServiceTile.SETTING), false, observer);
            } catch (RuntimeException ignored) {
            }
        }
        refresh();
        // 每次面板出现都重新校验系统持久状态
        send(false);
    }

    @Override public void onStopListening() {
        if (listening) {
            try {
                getContentResolver().unregisterContentObserver(observer);
            } catch (RuntimeException ignored) {
            }
        }
        listening = false;
        // 仅取消状态查询；进行中的切换继续完成
        if (!pendingToggle) {
            pending = false;
            request++;
        }
        super.onStopListening();
    }

    @Override public void onDestroy() {
        if (listening) {
            try {
                getContentResolver().unregisterContentObserver(observer);
            } catch (RuntimeException ignored) {
            }
        }
        listening = false;
        request++;
        // Drops any fallback completion that the io thread has already posted.
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }

    @Override public void onClick() {
        super.onClick();
        // Ignores taps while a query or toggle is outstanding, so two flips can never overlap.
        if (pending) return;
        if (isLocked()) {
            // On a locked device the toggle waits until the user unlocks.
            unlockAndRun(() -> send(true));
        } else {
            send(true);
        }
    }

    private void send(boolean toggle) {
        if (pending) return;
        pending = true;
        pendingToggle = toggle;
        // The receiver below captures this number to detect stale replies.
        int currentRequest = ++request;
        // Redraws at once so the tile shows the pending subtitle during the round trip.
        if (toggle) refresh();

        Intent intent = new Intent(GoogleServiceTile.ACTION)
                .setPackage(GoogleServiceTile.SYSTEM_UI)
                .putExtra(GoogleServiceTile.TOGGLE, toggle);
        try {
            // The initial result code is 0, so if no receiver sets a code the reply still arrives
            // with 0 and takes the fallback path.
            sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent result) {
                    if (currentRequest != request) return;
                    complete(getResultCode(), toggle);
                }
            }, main, 0, null, null);
        } catch (RuntimeException exception) {
            // A send that throws is handled exactly like no answer.
            complete(0, toggle);
        }
    }

    /**
     * Code -1 is success with no message; codes 1, 2 and 3 pick the not-installed, write-failed
     * and locked strings; any other nonzero code picks the bridge-unavailable string.
     */
    private void complete(int result, boolean toggle) {
        // 桥接无响应时回退到直接写入 setting
        if (result == 0) {
            notInstalled = false;
            unavailable = null;
            if (toggle) fallbackToggle();
            else {
                pending = false;
                pendingToggle = false;
                refresh();
            }
            return;
        }

        pending = false;
        pendingToggle = false;
        // Only code 1 greys out the tile; the other failures keep showing on or off.
        notInstalled = result == GoogleServiceTile.NOT_INSTALLED;
        unavailable = result == -1 ? null : getString(switch (result) {
            case GoogleServiceTile.NOT_INSTALLED -> R.string.google_service_not_installed;
            case GoogleServiceTile.WRITE_FAILED -> R.string.google_service_write_failed;
            case GoogleServiceTile.LOCKED -> R.string.google_service_locked;
            default -> R.string.google_service_bridge_unavailable;
        });
        refresh();
        // After a successful click the toast reports the setting as read now, e.g. "enabled" when
        // it reads 1.
        if (toggle && result == -1) {
            boolean enabled = readEnabled();
            Toast.makeText(this,
                    getString(enabled ? R.string.google_service_enabled : R.string.google_service_disabled),
                    Toast.LENGTH_SHORT).show();
        } else if (toggle && unavailable != null) {
            Toast.makeText(this, unavailable, Toast.LENGTH_LONG).show();
        }
    }

    private void fallbackToggle() {
        io.execute(() -> {
            // The read and the writes run on the single io thread, and the outcome is posted back
            // to main, where the flags live.
            boolean desired = !readEnabled();
            // The root command is tried only when the plain put returns false or throws.
            boolean result = tryWriteSetting(desired) || tryRootWriteSetting(desired);
            main.post(() -> {
                pending = false;
                pendingToggle = false;
                if (result) {
                    refresh();
                } else {
                    openGoogleSettingsFallback();
                }
            });
        });
    }

    private boolean tryWriteSetting(boolean desired) {
        try {
            return Settings.Global.putInt(getContentResolver(), GoogleServiceTile.SETTING, desired ? 1 : 0);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private boolean tryRootWriteSetting(boolean desired) {
        // Any non-null return from runRoot counts as success.
        return SystemSettingsKt.runRoot("settings put global cn_gms_core " + (desired ? 1 : 0)) != null;
    }

    private void openGoogleSettingsFallback() {
        // Intents are listed from most to least specific: account dashboard, sync settings, then
        // main settings.
        FocusModeSupport.launchActivityAndCollapse(this, List.of(
                new Intent()
                        .setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$AccountDashboardActivity")),
                new Intent(Settings.ACTION_SYNC_SETTINGS),
                new Intent(Settings.ACTION_SETTINGS)
        ));
    }

    private boolean readEnabled() {
        try {
            // A missing setting defaults to 0, and a failed read counts as off.
            return Settings.Global.getInt(getContentResolver(), GoogleServiceTile.SETTING, 0) == 1;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private void refresh() {
        if (!listening) return;
        Tile tile = getQsTile();
        if (tile == null) return;
        boolean enabled = readEnabled();
        // Subtitle priority: an in-flight click shows the pending text, then the not-installed
        // message, then on or off.
        String subtitle = pending && pendingToggle ? getString(R.string.google_service_pending)
                : notInstalled && unavailable != null ? unavailable
                : getString(enabled ? R.string.google_service_enabled : R.string.google_service_disabled);
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_google_service_tile));
        tile.setLabel(getString(R.string.google_service_tile));
        tile.setState(notInstalled ? Tile.STATE_UNAVAILABLE : enabled ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        // Subtitles exist only from API 29 onward; the content description always carries the same
        // text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.setSubtitle(subtitle);
        tile.setContentDescription(getString(R.string.google_service_tile) + "，" + subtitle);
        tile.updateTile();
    }
}
