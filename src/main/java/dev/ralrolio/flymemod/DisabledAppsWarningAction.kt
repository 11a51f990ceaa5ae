/*
 * Names the two choices, ADD and EXPORT, offered with a disabled-apps warning.
 */
package dev.ralrolio.flymemod

internal enum class DisabledAppsWarningAction {
    ADD,
    EXPORT,
}
