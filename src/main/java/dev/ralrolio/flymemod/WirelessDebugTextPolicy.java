package dev.ralrolio.flymemod;

/** Pure routing policy for native wireless debugging text. */
final class WirelessDebugTextPolicy {
  static boolean pageIconPreference(String key) {
    return "adb_pair_method_qrcode_pref".equals(key) ||
        "adb_pair_method_code_pref".equals(key);
  }

  static boolean pairingDialog(String packageName, String className) {
    return "com.android.settings".equals(packageName) &&
        "com.android.settings.development.AdbWirelessDialog".equals(className);
  }

  static boolean authorizationActivity(String packageName, String className) {
    return "com.android.systemui".equals(packageName) && (
        "com.android.systemui.wifi.WifiDebuggingActivity".equals(className) ||
        "com.android.systemui.wifi.WifiDebuggingSecondaryUserActivity".equals(className));
  }

  static int readable(int color, int lightOnSurface) {
    int r = (color >> 16) & 255;
    int g = (color >> 8) & 255;
    int b = color & 255;
    int high = Math.max(r, Math.max(g, b));
    int low = Math.min(r, Math.min(g, b));
    return color >>> 24 != 0 && high <= 0x78 && high - low <= 0x0c
        ? (color & 0xff000000) | (lightOnSurface & 0xffffff)
        : color;
  }
}
