/*
 * Bundles callbacks for four settings actions, each defaulting to a no-op lambda.
 */
package dev.ralrolio.flymemod

data class SettingsActions(
    val onSelectFontApplications: () -> Unit = {},
    val onSelectNavigationApplications: () -> Unit = {},
    val onSelectGameApplications: () -> Unit = {},
    val onOpenCameraAdvancedPipeline: () -> Unit = {},
)
