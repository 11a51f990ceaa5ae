/*
 * Outcomes of LsposedLaunchPlan.execute: activity opened, broadcast fallback sent, or failed.
 */
package dev.ralrolio.flymemod

enum class LsposedLaunchResult {
    OPENED,
    BROADCAST_SENT,
    FAILED,
}
