/*
 * Reports whether display 0's physical mode passes the policy's aspect check; a missing display
 * manager or display counts as unsupported.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

final class LauncherExtraRowDevice {
    static boolean isSupported(Context context) {
        DisplayManager manager = context.getSystemService(DisplayManager.class);
        Display display = manager == null ? null : manager.getDisplay(0);
        if (display == null) return false;
        Display.Mode mode = display.getMode();
        return LauncherExtraRowPolicy.isSupportedSize(
                mode.getPhysicalWidth(), mode.getPhysicalHeight()
        );
    }
}
