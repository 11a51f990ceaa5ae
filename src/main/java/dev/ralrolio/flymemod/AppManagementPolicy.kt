/*
 * The rules for app management: which package names may reach a pm command, how `pm list packages
 * -f` output is read, and how the three listings split into disabled and uninstalled apps.
 */
package dev.ralrolio.flymemod

object AppManagementPolicy {
    // Dot-separated segments that start with a letter, as Android allows; "android" is one segment.
    private val packageName = Regex("""[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)*""")

    fun validPackageName(name: String): Boolean = name.length <= 255 && packageName.matches(name)

    /**
     * Reads lines of the form package:<apk path>=<package>; the path may itself hold '=', so the
     * last one splits. Blank lines are skipped, and any other line throws IllegalArgumentException.
     */
    fun parsePackages(output: String): List<ManagedPackage> =
        output.lineSequence().map(String::trim).filter(String::isNotEmpty).map { line ->
            val entry = line.removePrefix("package:")
            val split = entry.lastIndexOf('=')
            require(entry != line && split > 0 && validPackageName(entry.substring(split + 1))) { line }
            ManagedPackage(entry.substring(0, split), entry.substring(split + 1))
        }.toList()

    /**
     * Disabled apps are the disabled packages still installed for the user; uninstalled apps are
     * the packages the -u listing adds to the installed ones.
     */
    fun partition(
        disabled: List<ManagedPackage>,
        all: List<ManagedPackage>,
        installed: List<ManagedPackage>,
    ): ManagedAppLists {
        val present = installed.mapTo(HashSet()) { it.packageName }
        return ManagedAppLists(
            disabled.filter { it.packageName in present }.distinctBy { it.packageName },
            all.filter { it.packageName !in present }.distinctBy { it.packageName },
        )
    }
}
