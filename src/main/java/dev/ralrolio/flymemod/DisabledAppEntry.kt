/*
 * Bundles a package name, an optional label and an uninstalled flag as one value.
 */
package dev.ralrolio.flymemod

private data class DisabledAppEntry(
    val pkg: String,
    val label: String?,
    val uninstalled: Boolean
)
