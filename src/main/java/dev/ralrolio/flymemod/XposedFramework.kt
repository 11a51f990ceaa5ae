/*
 * Lists Xposed framework kinds, with UNKNOWN for any other framework.
 */
package dev.ralrolio.flymemod

enum class XposedFramework {
    VECTOR,

    LSPOSED,

    UNKNOWN,
}
