/*
 * Groups managed packages into a disabled list and an uninstalled list.
 */
package dev.ralrolio.flymemod

data class ManagedAppLists(
    val disabled: List<ManagedPackage>,
    val uninstalled: List<ManagedPackage>
)
