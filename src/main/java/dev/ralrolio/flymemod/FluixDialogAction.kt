/*
 * Describes one dialog button: label, style, enabled flag and click handler.
 */
package dev.ralrolio.flymemod

internal data class FluixDialogAction(
    val label: String,
    val style: FluixDialogButtonStyle = FluixDialogButtonStyle.PRIMARY,
    val enabled: Boolean = true,
    val onClick: () -> Unit
)
