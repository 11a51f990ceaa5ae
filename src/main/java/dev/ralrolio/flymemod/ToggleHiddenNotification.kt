/*
 * Flips one entry's hidden flag through the service while holding its operations mutex, so toggles
 * never overlap, and reports failures as an error in the shared state.
 */
package dev.ralrolio.flymemod

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

suspend fun toggleHiddenNotification(
    service: HiddenNotificationsService,
    entry: HiddenNotificationEntry,
) {
    service.operations.withLock {
        try {
            service.changeHidden(entry.key, !entry.hidden)
        } catch (exception: Exception) {
            // Cancellation propagates rather than showing a failure message.
            if (exception is CancellationException) throw exception
            HiddenNotificationsService.mutableState.value = HiddenNotificationsService.mutableState.value.copy(
                error = R.string.hidden_notifications_action_failed,
            )
        } finally {
            // Runs on success or failure, clearing the busy marker.
            HiddenNotificationsService.mutableState.value =
                HiddenNotificationsService.mutableState.value.copy(busyKey = null)
        }
    }
}
