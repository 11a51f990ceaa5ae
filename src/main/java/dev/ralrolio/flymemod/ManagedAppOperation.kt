/*
 * Builds package-manager shell commands to disable, uninstall, enable or install an existing
 * package, always for user 0, and checks their output for the matching success line.
 */
package dev.ralrolio.flymemod

enum class ManagedAppOperation {
    DISABLE,
    UNINSTALL,
    ENABLE,
    INSTALL_EXISTING;

    fun command(pkg: String): String {
        // An invalid name throws IllegalArgumentException before it can reach the command text.
        require(AppManagementPolicy.validPackageName(pkg))
        val user = 0
        return when (this) {
            DISABLE -> "pm disable-user --user $user $pkg"
            UNINSTALL -> "pm uninstall -k --user $user $pkg"
            ENABLE -> "pm enable --user $user $pkg"
            INSTALL_EXISTING -> "cmd package install-existing --user $user $pkg"
        }
    }

    /**
     * Success means some output line, trimmed, equals the expected text exactly; for example,
     * ENABLE on com.example.app needs the line "Package com.example.app new state: enabled".
     */
    fun succeeded(pkg: String, output: String): Boolean {
        require(AppManagementPolicy.validPackageName(pkg))
        val expected = when (this) {
            DISABLE -> "Package $pkg new state: disabled-user"
            UNINSTALL -> "Success"
            ENABLE -> "Package $pkg new state: enabled"
            INSTALL_EXISTING -> "Package $pkg installed for user: 0"
        }
        return output.lineSequence().any { it.trim() == expected }
    }
}
