/*
 * Reads the module's settings the way the hooked apps do, through SettingsProvider's single row.
 * It checks the one-time defaults, values that are served derived or clamped, the pending legacy
 * hidden-apps migration, and the static getters that keep slider ranges.
 */
package dev.ralrolio.flymemod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings store as SettingsProvider serves it to the hooked apps, and its range rules. */
@RunWith(RobolectricTestRunner.class)
public class ModuleSettingsTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Commits first so the provider reads the new values, then registers a provider for the
     * store's authority and asserts the query returns a row.
     */
    private Cursor row(SharedPreferences.Editor edit) {
        edit.commit();
        Robolectric.setupContentProvider(SettingsProvider.class, ModuleSettings.URI.getAuthority());
        Cursor cursor = context.getContentResolver().query(ModuleSettings.URI, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    private int column(Cursor cursor, String name) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(name));
    }

    @Test
    public void providerServesDerivedAndClampedValues() {
        SharedPreferences prefs = ModuleSettings.preferences(context);
        // The store opens with its one-time defaults in place.
        assertFalse(prefs.getBoolean("gesture_bar_width_enabled", true));
        assertEquals(32, prefs.getInt("back_gesture_width_dp", 0));
        Cursor cursor = row(prefs.edit()
                .putBoolean("white_active_tiles", true)
                .putInt("network_card_fold_mode", 7)
                .putInt("gesture_bar_width_dp", 300)
                .putBoolean(ModuleSettings.HIDE_STATUS_ICON_KEYS[7], true));
        // The style is never written in this test yet reads 1, and with it the stored
        // white_active_tiles also reads 1.
        assertEquals(1, column(cursor, "coloros_control_center_style"));
        assertEquals(1, column(cursor, "white_active_tiles"));
        // Without a split card there is no fold mode, whatever is stored.
        assertEquals(0, column(cursor, "network_card_fold_mode"));
        // A stored 300 is served as 120.
        assertEquals(120, column(cursor, "gesture_bar_width_dp"));
        assertEquals(1, column(cursor, ModuleSettings.HIDE_STATUS_ICON_KEYS[7]));

        cursor = row(prefs.edit().putBoolean("split_network_card", true)
                .putInt("coloros_control_center_style", 0));
        // With the split card on, the split style reads 1, and the stored 7 comes back as fold
        // mode 2.
        assertEquals(1, column(cursor, "network_split_style"));
        assertEquals(2, column(cursor, "network_card_fold_mode"));
        // With the style set to 0, white_active_tiles reads 0 even though true is still stored.
        assertEquals(0, column(cursor, "white_active_tiles"));
    }

    @Test
    public void legacyHiddenAppsArePendingInSavedOrderUntilMigrated() {
        SharedPreferences prefs = ModuleSettings.preferences(context);
        // The saved order puts e.f first. It also names x.y, which is not in the set and is
        // dropped. The remaining names follow, here a.b then c.d.
        prefs.edit().putStringSet("hidden_launcher_apps", new HashSet<>(Arrays.asList("a.b", "c.d", "e.f")))
                .putString("hidden_launcher_app_order", "e.f\nx.y").commit();
        Robolectric.setupContentProvider(SettingsProvider.class, ModuleSettings.URI.getAuthority());
        Bundle legacy = context.getContentResolver().call(ModuleSettings.URI,
                "get_legacy_hidden_launcher_applications", null, null);
        assertTrue(legacy.getBoolean("hasPending"));
        assertEquals(List.of("e.f", "a.b", "c.d"), legacy.getStringArrayList("packages"));
        context.getContentResolver().call(ModuleSettings.URI, "complete_hidden_apps_migration", null, null);
        // Completing the migration through the provider clears the pending state kept in the same
        // preferences.
        assertFalse(ModuleSettings.hasPendingLegacyHiddenAppsMigration(prefs));
    }

    @Test
    public void valueGettersKeepTheSliderRanges() {
        // Each value is pulled into its range: -300 rises to -100, 20 rises to 85, 60000 falls to
        // 10000, 40 rises to 50, 100 falls to 90, and 37 stays as it is.
        assertEquals(-100, ModuleSettings.cameraLtmStrength(-300));
        assertEquals(85, ModuleSettings.cameraJpegQuality(20));
        assertEquals(10000, ModuleSettings.cameraNightExposureMs(60000));
        assertEquals(50, ModuleSettings.homeIconMinimumSizeScale(40));
        assertEquals(90, ModuleSettings.tileForegroundBrightness(100));
        assertEquals(37, ModuleSettings.cameraFilterStrength(37));
    }
}
