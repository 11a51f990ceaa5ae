/*
 * A quick-settings tile service that shows the tile as inactive when the module setting is on and
 * as unavailable otherwise. On a click it starts the first home-controls app that launches and
 * collapses the panel.
 */
package dev.ralrolio.flymemod;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;
import android.widget.Toast;

public final class HomeControlsTileService extends TileService {
    @Override public void onStartListening() {
        super.onStartListening();
        Tile tile = getQsTile();
        // getQsTile can return null while the tile is not bound, and nothing is updated then.
        if (tile == null) return;
        tile.setLabel(getString(R.string.ui_home_controls_tile));
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_home_controls_tile));
        tile.setState(HomeControlsTileSettings.enabled(this) ? Tile.STATE_INACTIVE : Tile.STATE_UNAVAILABLE);
        tile.updateTile();
    }

    @Override public void onClick() {
        super.onClick();
        if (!HomeControlsTileSettings.enabled(this)) return;
        for (Intent intent : HomeControlsLaunchIntents.apps(this)) try {
            // API 34 and later take the PendingIntent overload, and older versions take the Intent
            // overload. FLAG_IMMUTABLE is required for the PendingIntent.
            if (Build.VERSION.SDK_INT >= 34) startActivityAndCollapse(PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            else startActivityAndCollapse(intent);
            return;
        } catch (RuntimeException error) {
            Log.e("FlymeMod", "home controls app fallback failed", error);
        }
        // The toast appears only when no app has a launch intent or every start threw.
        Toast.makeText(this, R.string.ui_home_controls_no_app, Toast.LENGTH_SHORT).show();
    }
}
