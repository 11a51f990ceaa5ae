/*
 * Checks the pure rules behind app management. It covers which package names may reach a shell
 * command, how a package listing parses into path and name, how the disabled and uninstalled lists
 * are derived, and how each operation builds its command and reads its result.
 */
package dev.ralrolio.flymemod

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AppManagementPolicyTest {
    @Test
    fun packageNamesThatMayReachAShell() {
        // Names pass with a single segment, or with digits and underscores after a letter. They
        // fail when empty, with an empty or digit-led segment, with a leading dot, or with a
        // semicolon or a space.
        listOf("android", "com.example.app", "a.b_2").forEach { assertTrue(it, AppManagementPolicy.validPackageName(it)) }
        listOf("", "com..app", "1com.app", "com.app;reboot", "com.app x", ".app").forEach {
            assertFalse(it, AppManagementPolicy.validPackageName(it))
        }
    }

    @Test
    fun parsesPmListingSplittingAtTheLastEquals() {
        // The path holds "==", so only a split at the last '=' gives the name com.x. The blank
        // line between entries gives no entry.
        val output = "package:/data/app/~~a1b==/com.x-2/base.apk=com.x\n\npackage:/system/framework/framework-res.apk=android\n"
        assertEquals(
            listOf(ManagedPackage("/data/app/~~a1b==/com.x-2/base.apk", "com.x"), ManagedPackage("/system/framework/framework-res.apk", "android")),
            AppManagementPolicy.parsePackages(output),
        )
        // A line without the prefix, an empty path or a bad name throws rather than being skipped.
        listOf("com.x", "package:=com.x", "package:/a.apk=bad name").forEach {
            assertThrows(IllegalArgumentException::class.java) { AppManagementPolicy.parsePackages(it) }
        }
    }

    @Test
    fun partitionsDisabledAndUninstalled() {
        fun p(name: String) = ManagedPackage("/$name.apk", name)
        // Disabled keeps only installed entries, so gone.off drops out. Uninstalled is all minus
        // installed, in the order of all, with the doubled gone.x kept once.
        val lists = AppManagementPolicy.partition(
            disabled = listOf(p("a.off"), p("gone.off")),
            all = listOf(p("a.off"), p("b.on"), p("gone.off"), p("gone.x"), p("gone.x")),
            installed = listOf(p("a.off"), p("b.on")),
        )
        assertEquals(listOf(p("a.off")), lists.disabled)
        assertEquals(listOf(p("gone.off"), p("gone.x")), lists.uninstalled)
    }

    @Test
    fun operationsBuildCommandsAndCheckTheirOutput() {
        assertEquals("pm disable-user --user 0 com.x", ManagedAppOperation.DISABLE.command("com.x"))
        assertEquals("cmd package install-existing --user 0 com.x", ManagedAppOperation.INSTALL_EXISTING.command("com.x"))
        assertThrows(IllegalArgumentException::class.java) { ManagedAppOperation.UNINSTALL.command("com.x; reboot") }
        // Success needs the new-state line for this very package, found anywhere in the output
        // despite surrounding spaces.
        assertTrue(ManagedAppOperation.ENABLE.succeeded("com.x", "noise\n  Package com.x new state: enabled \n"))
        assertFalse(ManagedAppOperation.ENABLE.succeeded("com.x", "Package com.y new state: enabled"))
        assertFalse(ManagedAppOperation.UNINSTALL.succeeded("com.x", "Failure [DELETE_FAILED_INTERNAL_ERROR]"))
    }
}
