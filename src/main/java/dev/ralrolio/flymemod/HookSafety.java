/*
 * Lists packages that must never be hooked, including this module, the shell and common root and
 * hook manager apps; isProtected returns false for null.
 */
package dev.ralrolio.flymemod;

import java.util.Set;

final class HookSafety {
    private static final Set<String> PROTECTED = Set.of(
            "dev.ralrolio.flymemod",
            "com.android.shell",
            "org.lsposed.manager",
            "de.robv.android.xposed.installer",
            "me.weishu.kernelsu",
            "com.topjohnwu.magisk");

    static boolean isProtected(String packageName) {
        return packageName != null && PROTECTED.contains(packageName);
    }

    private HookSafety() {}
}
