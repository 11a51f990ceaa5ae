/*
 * Maps the tile component in EXTRA_COMPONENT_NAME to a matching settings screen, launches it in a
 * new task, then closes itself. Unknown tiles and a missing extra open this app's details page. If
 * the target has no handler it tries sound settings for the Do Not Disturb tiles and wireless
 * settings for the rest, then the main settings page.
 */
package dev.ralrolio.flymemod;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/** Opens the system settings page that belongs to the tile whose preferences were requested. */
public final class NetworkTileSettingsActivity extends Activity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentName tile = getIntent().getParcelableExtra(Intent.EXTRA_COMPONENT_NAME);
        // A missing extra gives an empty class name, which matches no branch and so reaches the
        // app details page.
        String cls = tile == null ? "" : tile.getClassName();
        Intent target;
        if (cls.equals(NetworkTileService.Wifi.class.getName()))
            target = new Intent(Settings.ACTION_WIFI_SETTINGS);
        else if (cls.equals(NetworkTileService.Bluetooth.class.getName()))
            target = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        else if (cls.equals(NetworkTileService.Mobile.class.getName())
                || cls.equals(NetworkTileService.DataSim.class.getName()))
            target = new Intent(Intent.ACTION_MAIN)
                    .setComponent(new ComponentName("com.android.settings",
                            "com.android.settings.Settings$MobileNetworkSettingsActivity"));
        else if (cls.equals(DndTileService.class.getName()) || cls.equals(FocusDndTileService.class.getName()))
            target = new Intent("android.settings.ZEN_MODE_SETTINGS");
        else if (cls.equals(GoogleServiceTileService.class.getName()))
            target = new Intent(Settings.ACTION_SYNC_SETTINGS);
        else target = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
        // An unhandled intent throws ActivityNotFoundException, which starts the fallback chain.
        try { startActivity(target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)); }
        catch (ActivityNotFoundException ignored) {
            try {
                Intent fallback = new Intent(cls.equals(DndTileService.class.getName()) || cls.equals(FocusDndTileService.class.getName())
                        ? Settings.ACTION_SOUND_SETTINGS : Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (ActivityNotFoundException alsoIgnored) {
                // Last resort, and not caught here.
                startActivity(new Intent(Settings.ACTION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
        // Finishes right after launching, as it sets no content of its own.
        finish();
    }
}
