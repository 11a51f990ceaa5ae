/*
 * Holds the theme options read from the module preferences.
 */
package dev.ralrolio.flymemod

data class ModuleThemeSettings(val blackBackground: Boolean)
