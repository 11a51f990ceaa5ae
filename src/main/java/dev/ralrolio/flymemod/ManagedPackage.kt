/*
 * Pairs a package name with the APK path that pm reported.
 */
package dev.ralrolio.flymemod

data class ManagedPackage(val apkPath: String, val packageName: String)
