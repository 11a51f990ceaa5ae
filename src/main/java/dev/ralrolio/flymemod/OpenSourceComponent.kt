/*
 * Pairs an open-source component's name and link with its bundled license asset files.
 */
package dev.ralrolio.flymemod

internal class OpenSourceComponent(
    val name: String,
    val url: String,
    vararg val licenseAssets: String
)
