/*
 * Style constants select icon sets, and clamp turns any unknown value into DEFAULT. Signal records
 * come from a drawable resource name or from a packed integer. bars then rescales a record's level
 * to the bar count of the chosen icon set. The RSSI helpers give a separate dBm-to-bars mapping
 * and range check.
 */
package dev.ralrolio.flymemod;

import java.util.regex.Pattern;

/** Pure mapping from platform icon/telephony values to bundled drawable selectors. */
final class StatusBarIconStyle {
    static final int DEFAULT = 0;
    static final int COLOR_OS = 1;
    static final int COLOR_OS_VERTICAL = 2;
    static final int HYPER_OS = 4;

    /**
     * level runs from 0 to maximum. Both parsers set level 0 when unavailable is true.
     */
    record Signal(boolean wifi, int level, int maximum, boolean unavailable) {}

    static int clamp(int style) {
        return style == COLOR_OS || style == COLOR_OS_VERTICAL || style == HYPER_OS
            ? style : DEFAULT;
    }

    /**
     * Optional _6 or _7 and any trailing suffix are accepted. Group 1 holds digits or "null".
     */
    private static final Pattern WIFI =
        Pattern.compile("stat_sys_wifi(?:_[67])?_signal_(\\d+|null)(?:_.*)?");
    private static final Pattern MOBILE =
        Pattern.compile("stat_sys_signal[12]?_(\\d+|null)(?:_.*)?");

    /** Parses a Wi-Fi or mobile signal drawable name into a signal level. */
    static Signal signal(String resource) {
        if (resource == null) return null;
        var wifiMatcher = WIFI.matcher(resource);
        boolean wifi = wifiMatcher.matches();
        var match = wifi ? wifiMatcher : MOBILE.matcher(resource);
        if (!wifi && !match.matches()) return null;
        boolean unavailable = "null".equals(match.group(1));
        int maximum = wifi ? 3 : 5;
        try {
            // A digit run too long for int throws here, and the signal becomes null.
            int level = unavailable ? 0 : Integer.parseInt(match.group(1));
            // Wi-Fi names without an activity suffix are shifted down by one level.
            boolean hasActivity = wifi
                && resource.matches(".*_\\d+_(?:fully_)?(?:in|out|inout)");
            // "stat_sys_wifi_signal_3" gives level 2, while "stat_sys_wifi_signal_3_in" stays 3.
            // Either is then capped at 3.
            if (wifi && !hasActivity) level = Math.max(0, level - 1);
            return new Signal(wifi, Math.min(maximum, level), maximum, unavailable);
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    /** Decodes a packed mobile level (low byte, 99 = unavailable, 90+ offset) and level count (second byte). */
    static Signal cellular(int encoded) {
        int rawLevel = encoded & 0xff;
        boolean unavailable = rawLevel == 99;
        // 0x055D has low byte 93, which becomes level 3. Its second byte 5 gives maximum 4.
        if (rawLevel >= 90 && !unavailable) rawLevel -= 90;
        int maximum = Math.max(1, ((encoded >>> 8) & 0xff) - 1);
        // A count byte of 0, 1 or 2 gives maximum 1, which is replaced by 4.
        if (maximum == 1) maximum = 4;
        return new Signal(false, unavailable ? 0 : Math.max(0, Math.min(maximum, rawLevel)),
            maximum, unavailable);
    }

    /** Scales a signal level to the given bar count; three-level Wi-Fi maps onto four bars by shifting up one. */
    static int bars(Signal signal, int count) {
        if (signal.wifi() && signal.maximum() == 3 && count == 4)
            return signal.unavailable() || signal.level() <= 0
                ? 0 : Math.min(4, signal.level() + 1);
        // Mobile level 3 of 5 on four bars is 12 / 5 = 2.4, which rounds to 2.
        return Math.round(signal.level() * (float) count / signal.maximum());
    }

    /** Maps a Wi-Fi RSSI in dBm to zero to four bars. */
    static int optimisticWifiBars4(int rssiDbm) {
        // -70 dBm gives 3 bars, and anything below -90 gives 0.
        return rssiDbm >= -65 ? 4 : rssiDbm >= -74 ? 3 : rssiDbm >= -82 ? 2
            : rssiDbm >= -90 ? 1 : 0;
    }

    static boolean isValidWifiRssi(int rssiDbm) {
        return rssiDbm >= -120 && rssiDbm <= 0;
    }
}
