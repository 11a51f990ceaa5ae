/*
 * Replaces the Miuix UI library's icon holder (top.yukonga.miuix.kmp.icon.MiuixIcons), which no
 * registry serves; its icons are extension properties in icon.extended.
 */
package top.yukonga.miuix.kmp.icon

object MiuixIcons
