/*
 * Shared constants for the broadcast between the tile and SystemUI: action, permission, target
 * package, the global settings key, the toggle extra and the result codes.
 */
package dev.ralrolio.flymemod;

final class GoogleServiceTile {
    static final String ACTION = "dev.ralrolio.flymemod.action.GOOGLE_SERVICE_TILE";
    static final String PERMISSION = "dev.ralrolio.flymemod.permission.CONTROL_GOOGLE_SERVICE";
    static final String GOOGLE = "com.google.android.gms";
    static final String SYSTEM_UI = "com.android.systemui";
    static final String SETTING = "cn_gms_core";
    static final String TOGGLE = "toggle";
    static final int NOT_INSTALLED = 1;
    static final int WRITE_FAILED = 2;
    static final int LOCKED = 3;

    private GoogleServiceTile() {}
}
