/*
 * Snoozes a notification for 365 days; 365L keeps 31,536,000,000 ms from overflowing Int.
 */
package dev.ralrolio.flymemod

import android.service.notification.StatusBarNotification

fun snoozeForAYear(
    service: HiddenNotificationsService,
    sbn: StatusBarNotification,
) {
    service.snoozeNotification(sbn.key, 365L * 24 * 60 * 60 * 1000)
}
