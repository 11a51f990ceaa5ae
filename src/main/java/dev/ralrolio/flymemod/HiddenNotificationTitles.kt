/*
 * Recognises the input-method picker entry and supplies its channel and a display title. For other
 * entries, the title falls back to the channel name.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.content.res.Resources

fun isSelectInputMethodEntry(entry: HiddenNotificationEntry): Boolean =
    entry.key == "-1|android|8|null|1000" || (entry.packageName == "android" && entry.notificationId == "8")

fun selectInputMethodTitle(context: Context): String {
    val system = Resources.getSystem()
    // Looks up the framework string by name at runtime.
    val id = system.getIdentifier("select_input_method", "string", "android")
    // A missing, unreadable or blank system string falls through to the app's own fallback text.
    if (id != Resources.ID_NULL) runCatching { system.getString(id) }.getOrNull()?.takeUnless { it.isBlank() }?.let { return it }
    return context.getString(R.string.hidden_notifications_fallback_select_ime)
}

fun hiddenNotificationChannelIds(entry: HiddenNotificationEntry): List<String> =
    if (isSelectInputMethodEntry(entry)) listOf("VIRTUAL_KEYBOARD") else emptyList()

/**
 * Other entries use channelName, which defaults to "".
 */
fun hiddenNotificationFallbackTitle(context: Context, entry: HiddenNotificationEntry): String =
    if (isSelectInputMethodEntry(entry)) selectInputMethodTitle(context) else entry.channelName
