/*
 * The visual styles a dialog button can take.
 */
package dev.ralrolio.flymemod

enum class FluixDialogButtonStyle {
    PRIMARY,
    DESTRUCTIVE,
    SECONDARY,
    NEUTRAL,
}
