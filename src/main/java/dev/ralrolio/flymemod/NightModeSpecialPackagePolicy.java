/*
 * Keeps a fixed set of package names and answers exact-match membership for them through
 * nativeDark.
 */
package dev.ralrolio.flymemod;

import java.util.Set;

final class NightModeSpecialPackagePolicy {

    private static final Set<String> NATIVE_DARK = Set.of(
        "com.android.dialer", "com.meizu.mznfcpay", "com.android.vending",
        "com.android.settings", "com.android.alarmclock", "com.meizu.media.gallery",
        "com.meizu.filemanager", "com.meizu.media.camera", "com.android.mms",
        "com.android.traceur", "com.meizu.mstore");

    /**
     * Set.of sets throw NullPointerException when asked about null, so pkg must not be null.
     */
    static boolean nativeDark(String pkg) { return NATIVE_DARK.contains(pkg); }
}
