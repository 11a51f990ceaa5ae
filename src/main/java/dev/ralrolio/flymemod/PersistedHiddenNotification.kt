/*
 * Holds the key, package name and id that identify one notification recorded as hidden.
 */
package dev.ralrolio.flymemod

data class PersistedHiddenNotification(
    val key: String,
    val packageName: String,
    val id: String
)
