/*
 * Keeps a list of notifications that can be hidden by snoozing them, and publishes that list for a
 * screen to show. The list merges the status bar's active notifications, the snoozed ones, a
 * history saved in shared preferences, and snooze rules and channel names read through helper
 * objects. Every rebuild runs through readEntries under one mutex, after a short debounce, and
 * saves the hidden rows back to preferences. The companion holds the connected instance and a
 * StateFlow that the UI reads. It also exposes refresh and toggle, which start work on the
 * instance's scope. The instance is set on connect and cleared on disconnect, and readEntries
 * refuses to run for an instance that is no longer current.
 */
package dev.ralrolio.flymemod

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hides a notification by snoozing it for a year and restores it with a 100 ms snooze, then keeps
 * re-snoozing hidden system notifications whenever they are posted again.
 */
class HiddenNotificationsService : NotificationListenerService() {
    /**
     * The SupervisorJob keeps one failed child from cancelling the others, and Main.immediate
     * keeps the mutable fields below on the main thread. Blocking work moves to IO with
     * withContext.
     */
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Keeps refreshes and hide or restore changes from interleaving. Mutex is not reentrant, so
     * changeHidden, which runs while holding it, calls readEntries directly and never goes through
     * scheduleRefresh.
     */
    internal val operations = Mutex()
    private var refreshJob: Job? = null
    /**
     * Set when a forced refresh is requested, and taken under the lock by the next rebuild.
     */
    private var pendingSystemRefresh = false
    /**
     * Cache of the saved history. Null means it has not yet been parsed from preferences.
     */
    private var history: List<HiddenNotificationEntry>? = null
    /**
     * Snooze rules from HiddenNotificationSnoozes. Null makes the next readEntries read them
     * again.
     */
    private var systemHistory: List<PersistedHiddenNotification>? = null
    /**
     * Channel names keyed by package, user id and channel id. Null makes the next readEntries load
     * them again.
     */
    private var systemChannels: Map<
        Triple<String, Int, String>,
        String,
        >? = null
    /**
     * Keys of hidden "android" notifications that are ongoing or are the input method picker.
     * onNotificationPosted snoozes these again when they reappear.
     */
    private val hiddenSystemKeys = mutableSetOf<String>()
    /**
     * Lazy, so the store is only built on first use and onDestroy can tell whether there is
     * anything to close.
     */
    private val contentStore = lazy { HiddenNotificationContents(applicationContext) }
    private val contents: HiddenNotificationContents
        get() = contentStore.value

    override fun onListenerConnected() {
        super.onListenerConnected()
        // Set before the first refresh, because readEntries checks that this is the current
        // instance.
        instance = this
        mutableState.value = HiddenNotificationsState(connected = true)
        scheduleRefresh()
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        disconnect()
    }

    /**
     * disconnect runs before the scope is cancelled so the shared state is reset first. The store
     * is closed only if it was built, which avoids creating it just to close it.
     */
    override fun onDestroy() {
        disconnect()
        work.cancel()
        if (contentStore.isInitialized()) {
            contents.close()
        }
        super.onDestroy()
    }

    /**
     * Shared state is reset only when this is still the current instance. A late disconnect from
     * an older service therefore leaves a newer one's state alone.
     */
    private fun disconnect() {
        work.coroutineContext.cancelChildren()
        hiddenSystemKeys.clear()
        if (instance === this) {
            instance = null
            mutableState.value = HiddenNotificationsState()
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Stores the extracted content by key so readEntries can look it up later, even after the
        // notification is gone.
        contents.record(
            sbn.key,
            HiddenNotificationContents.extract(sbn.notification, sbn.postTime),
        )
        // Only system-package notifications that are ongoing or are the input method picker, and
        // that this service hid, are snoozed again.
        if (sbn.packageName == "android" &&
            (sbn.isOngoing || sbn.key == SELECT_INPUT_METHOD_KEY) &&
            sbn.key in hiddenSystemKeys
        ) {
            work.launch {
                operations.withLock {
                    try {
                        // Checked again inside the lock: while this coroutine waited, the service
                        // may have disconnected or the key may have been restored.
                        if (instance !== this@HiddenNotificationsService) {
                            return@withLock
                        }
                        if (sbn.key !in hiddenSystemKeys) {
                            return@withLock
                        }
                        // A hidden system notification was posted again, so snooze it again.
                        withContext(Dispatchers.IO) {
                            snoozeNotification(sbn.key, HIDE_DURATION_MS)
                        }
                    } catch (error: Exception) {
                        // Cancellation is rethrown so it is not reported as a failed action.
                        if (error is CancellationException) {
                            throw error
                        }
                        mutableState.value =
                            mutableState.value.copy(
                                error = R.string.hidden_notifications_action_failed,
                            )
                    }
                }
            }
        }
        scheduleRefresh()
    }

    /**
     * Content is also recorded on removal, so a hidden row can still show its text afterwards.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        contents.record(
            sbn.key,
            HiddenNotificationContents.extract(sbn.notification, sbn.postTime),
        )
        scheduleRefresh()
    }

    /**
     * Debounces rebuilds. For example, three posts within 120 ms each cancel the pending job, so
     * only the last one runs readEntries. Passing true drops the snooze-rule and channel caches so
     * both are read again.
     */
    private fun scheduleRefresh(refreshSystemHistory: Boolean = false) {
        if (refreshSystemHistory) {
            pendingSystemRefresh = true
        }
        refreshJob?.cancel()
        refreshJob = work.launch {
            // The delay happens before the lock is taken, so a superseded job is cancelled while
            // waiting and never queues on the mutex.
            delay(120)
            operations.withLock {
                val forced = pendingSystemRefresh
                pendingSystemRefresh = false
                if (forced) {
                    systemHistory = null
                    systemChannels = null
                }
                try {
                    readEntries(refreshSystemHistory = forced)
                } catch (error: Exception) {
                    if (error is CancellationException) {
                        throw error
                    }
                    mutableState.value =
                        mutableState.value.copy(
                            error = R.string.hidden_notifications_read_failed,
                        )
                }
            }
        }
    }

    /**
     * Builds the full row list on IO, saves the hidden rows, records hidden system keys, publishes
     * the state and returns the rows. forgetKey is left out of the saved rows, and
     * rememberHiddenEntry is added as a hidden row that is not posted.
     */
    private suspend fun readEntries(
        forgetKey: String? = null,
        rememberHiddenEntry: HiddenNotificationEntry? = null,
        refreshSystemHistory: Boolean = false,
    ): List<HiddenNotificationEntry> {
        // Throws IllegalStateException for a stale instance. Callers catch it and report a
        // failure.
        check(instance === this)
        val entries =
            withContext(Dispatchers.IO) {
                // Both lists are null while the listener is not bound, so the read fails instead
                // of showing an empty list.
                val statusBar =
                    activeNotifications
                        ?: error("Notification listener unavailable")
                val hidden =
                    snoozedNotifications
                        ?: error("Notification listener unavailable")
                // Per-read cache of label and icon, keyed by package and uid. The same package
                // looked up with a different uid is loaded again.
                val apps = mutableMapOf<Pair<String, Int>, Pair<String, Bitmap?>>()
                val rankings = currentRanking
                val active =
                    buildMap<
                        String,
                        HiddenNotificationEntry,
                        > {
                        // Snoozed entries are put after active ones, so when a key appears in
                        // both, the hidden entry wins.
                        statusBar.forEach { put(it.key, entryFor(rankings, apps, it, false)) }
                        hidden.forEach { put(it.key, entryFor(rankings, apps, it, true)) }
                    }
                val historyPrefs = getSharedPreferences(HISTORY_STORE, MODE_PRIVATE)
                val historyList =
                    history
                        ?: runCatching {
                            val json = JSONArray(historyPrefs.getString(HISTORY_ITEMS, "[]"))
                            (0 until json.length()).mapNotNull { index ->
                                val item = json.getJSONObject(index)
                                val key = item.optString("key")
                                val packageName = item.optString("package")
                                // Items with a blank key or package are dropped.
                                if (key.isBlank() || packageName.isBlank()) {
                                    return@mapNotNull null
                                }
                                val application = applicationPair(apps, packageName, -1)
                                HiddenNotificationEntry(
                                    key,
                                    packageName,
                                    application.first,
                                    if (item.optLong("time") == 0L) "" else item.optString("title"),
                                    "",
                                    application.second,
                                    true,
                                    item.optBoolean("ongoing"),
                                    item.optLong("time"),
                                    false,
                                    item.optString("channelId"),
                                    item.optString("channelName"),
                                )
                            }
                        }.getOrElse {
                            // Any parse failure produces an empty history instead of failing the
                            // whole read.
                            AppLog.log("hidden notification history read failed: $it")
                            emptyList()
                        }
                // The user id is the uid divided by the per-user uid range.
                if (refreshSystemHistory || systemHistory == null) {
                    // Read again only when forced or never loaded. On failure the previous value,
                    // possibly null, is kept.
                    runCatching { HiddenNotificationSnoozes.read(android.os.Process.myUid() / 100_000) }
                        .onSuccess { systemHistory = it }
                        .onFailure { AppLog.log("system hidden notification rules read failed: $it") }
                }
                // For a key that is in both places, the history entry replaces the system rule, so
                // its saved title and channel survive.
                val hiddenHistory = historyList.associateBy { it.key }
                // Rules with no history entry become hidden, not ongoing, zero-time rows with no
                // title.
                val systemRules =
                    systemHistory.orEmpty().map {
                        hiddenHistory[it.key] ?: run {
                            val application =
                                applicationPair(apps, it.packageName, -1)
                            HiddenNotificationEntry(
                                it.key,
                                it.packageName,
                                application.first,
                                "",
                                "",
                                application.second,
                                true,
                                false,
                                0,
                                false,
                            )
                        }
                    }
                // Loaded once. A failure caches an empty map, so it is not retried until a forced
                // refresh clears it.
                if (systemChannels == null) {
                    systemChannels =
                        runCatching { HiddenNotificationChannels.read() }
                            .onFailure {
                                AppLog.log("notification channel read failed: $it")
                            }
                            .getOrDefault(emptyMap())
                }
                val persisted =
                    buildList {
                        // Order: history, then system rules, then the remembered entry, which is
                        // forced to hidden and not posted.
                        addAll(historyList)
                        addAll(systemRules)
                        rememberHiddenEntry?.let { add(it.copy(hidden = true, posted = false)) }
                    }
                // Active and persisted rows are merged by mergeHiddenNotificationEntries with
                // forgetKey. System rules go in with the current rows, as the system keeps them
                // hidden; an active or snoozed notification of the same key replaces its rule.
                // Each merged row is then given captured content, a user, and a channel.
                val rows =
                    mergeHiddenNotificationEntries(
                        systemRules + active.values,
                        persisted,
                        forgetKey,
                    ).map { row ->
                        val captured = contents.lookup(row.key)
                        // Captured title and text replace the row's values only when they are not
                        // blank.
                        val shown =
                            if (captured == null) {
                                row
                            } else {
                                row.copy(
                                    title =
                                        captured.title
                                            .takeIf(String::isNotBlank)
                                            ?: row.title,
                                    text =
                                        captured.text
                                            .takeIf(String::isNotBlank)
                                            ?: row.text,
                                )
                            }
                        // The key's prefix before the first '|' is taken as the user. For example,
                        // "10|pkg|..." gives 10. A negative or non-numeric prefix falls back to
                        // this process's user.
                        val user =
                            row.key.substringBefore('|').toIntOrNull()?.takeIf { it >= 0 }
                                ?: (android.os.Process.myUid() / 100_000)
                        // A known channel id is the only candidate. Otherwise the candidates come
                        // from hiddenNotificationChannelIds.
                        val candidates =
                            if (row.channelId.isNotBlank()) {
                                listOf(row.channelId)
                            } else {
                                hiddenNotificationChannelIds(row)
                            }
                        // Picks the first candidate that has a system channel name for this
                        // package and user.
                        val system =
                            candidates.firstNotNullOfOrNull { id ->
                                val channels = systemChannels ?: return@firstNotNullOfOrNull null
                                channels[Triple(row.packageName, user, id)]?.let { name ->
                                    id to name
                                }
                            }
                        // The channel id prefers a matched system id, then the row's own id, then
                        // the first candidate, and otherwise stays empty.
                        val channelId = system?.first ?: row.channelId.ifBlank { candidates.firstOrNull().orEmpty() }
                        val systemInput = if (isSelectInputMethodEntry(shown)) {
                            getString(R.string.hidden_notifications_channel_virtual_keyboard)
                        } else {
                            ""
                        }
                        // Posted rows prefer the name from their ranking. Other rows prefer the
                        // system name. A blank result becomes the virtual keyboard label for the
                        // input method entry and stays blank for anything else.
                        val channelName =
                            when {
                                row.posted ->
                                    row.channelName.ifBlank {
                                        system?.second.orEmpty()
                                    }

                                system != null -> system.second
                                else -> row.channelName
                            }.ifBlank { systemInput }
                        val title =
                            if (shown.title.isBlank() && isSelectInputMethodEntry(shown)) {
                                selectInputMethodTitle(this@HiddenNotificationsService)
                            } else {
                                shown.title
                            }
                        shown.copy(
                            title = title,
                            channelId = channelId,
                            channelName = channelName,
                        )
                    }
                // Always offer the input method picker notification, even when it is not posted.
                val present =
                    when {
                        rows.any { isSelectInputMethodEntry(it) } -> rows
                        else -> {
                            val application =
                                applicationPair(apps, "android", 1000)
                            // Uses the system name for the picker's channel under this process's
                            // user, or the string resource when that is missing or blank.
                            val channelName =
                                systemChannels
                                    ?.get(
                                        Triple(
                                            "android",
                                            android.os.Process.myUid() /
                                                100_000,
                                            SELECT_INPUT_METHOD_CHANNEL,
                                        ),
                                    )
                                    ?.takeIf { it.isNotBlank() }
                                    ?: getString(
                                        R.string.hidden_notifications_channel_virtual_keyboard,
                                    )
                            rows +
                                HiddenNotificationEntry(
                                    SELECT_INPUT_METHOD_KEY,
                                    "android",
                                    application.first,
                                    selectInputMethodTitle(
                                        this@HiddenNotificationsService,
                                    ),
                                    "",
                                    application.second,
                                    false,
                                    true,
                                    0,
                                    false,
                                    SELECT_INPUT_METHOD_CHANNEL,
                                    channelName,
                                )
                        }
                    }
                // Only hidden rows are saved, never forgetKey. Text is cleared and posted is set
                // false, so message text is never written to preferences.
                val persistedRows =
                    present
                        .filter { it.hidden && it.key != forgetKey }
                        .map { it.copy(text = "", posted = false) }
                // The field names must match the parser above: key, package, title, ongoing, time,
                // channelId, channelName.
                val json = JSONArray()
                persistedRows.forEach { row ->
                    json.put(
                        JSONObject()
                            .put("key", row.key)
                            .put("package", row.packageName)
                            .put("title", row.title)
                            .put("ongoing", row.ongoing)
                            .put("time", row.postTime)
                            .put("channelId", row.channelId)
                            .put("channelName", row.channelName),
                    )
                }
                val snapshot = json.toString()
                // Writes only when the JSON changed. commit is synchronous here on IO, and a false
                // result aborts before the cache is updated.
                if (snapshot != historyPrefs.getString(HISTORY_ITEMS, "[]") &&
                    !historyPrefs.edit().putString(HISTORY_ITEMS, snapshot).commit()
                ) {
                    error("Cannot save hidden notification history")
                }
                history = persistedRows
                present
            }
        // Checked again after the IO suspension, because the service may have disconnected in the
        // meantime.
        check(instance === this)
        // Keys are only added here. Removal happens in changeHidden and disconnect.
        hiddenSystemKeys +=
            entries
                .filter {
                    it.hidden &&
                        (it.ongoing || isSelectInputMethodEntry(it)) &&
                        it.packageName == "android"
                }
                .map(HiddenNotificationEntry::key)
        mutableState.value =
            mutableState.value.copy(
                loaded = true,
                entries = entries,
            )
        return entries
    }

    /**
     * Takes one of three paths. A posted notification is snoozed and then polled until the change
     * shows. A saved entry that is not posted is restored through its rule. An entry that is not
     * posted is hidden by remembering it. Any path that does not finish throws, and toggle reports
     * that.
     */
    suspend fun changeHidden(key: String, hidden: Boolean) {
        val entry =
            readEntries().firstOrNull { it.key == key }
                ?: error("Notification no longer available")
        if (entry.hidden == hidden) {
            return
        }
        if (!hidden) {
            // Removed before snoozing, so the restored notification is not snoozed again when
            // onNotificationPosted sees it.
            hiddenSystemKeys -= key
        }
        if (entry.posted) {
            if (!hidden) {
                // Drops the cached rule so readEntries does not rebuild this key as hidden.
                systemHistory = systemHistory?.filterNot { it.key == key }
            }
            withContext(Dispatchers.IO) {
                // A 100 ms snooze expires almost at once, which brings the notification back. The
                // year-long snooze keeps it hidden.
                snoozeNotification(
                    key,
                    if (hidden) HIDE_DURATION_MS else RESTORE_DURATION_MS,
                )
            }
            // Poll until the system reports the new state.
            repeat(20) {
                delay(150)
                val current = readEntries(forgetKey = if (hidden) null else key)
                if (!hidden) {
                    hiddenSystemKeys -= key
                }
                val updated = current.firstOrNull { it.key == key }
                if ((updated?.hidden == hidden) || (!hidden && updated == null)) {
                    return
                }
            }
        } else if (!hidden) {
            withContext(Dispatchers.IO) {
                // The restore call is made only when a system rule exists for the key. Its result
                // replaces the cached rules.
                if (systemHistory.orEmpty().any { it.key == key }) {
                    systemHistory =
                        HiddenNotificationSnoozes.restore(
                            key,
                            android.os.Process.myUid() / 100_000,
                        )
                }
            }
            // forgetKey removes the entry from the saved history.
            readEntries(forgetKey = key)
            return
        } else {
            // The key is recorded first so a later post gets snoozed. A snooze failure is ignored,
            // and the remembered entry keeps the row shown as hidden either way.
            hiddenSystemKeys += key
            runCatching {
                withContext(Dispatchers.IO) { snoozeNotification(key, HIDE_DURATION_MS) }
            }
            readEntries(rememberHiddenEntry = entry)
            return
        }
        // Polling ran out. A hidden ongoing system entry that could not be restored keeps its key,
        // so it is still snoozed again when it is posted.
        if (entry.ongoing &&
            entry.packageName == "android" &&
            entry.hidden
        ) {
            hiddenSystemKeys += key
        }
        error("Notification state did not change")
    }

    /**
     * Returns the label and a 64x64 bitmap icon. An unknown package falls back to its package name
     * and the default activity icon. If drawing fails, the icon is null.
     */
    private fun applicationPair(
        apps: MutableMap<Pair<String, Int>, Pair<String, Bitmap?>>,
        packageName: String,
        uid: Int,
    ): Pair<String, Bitmap?> =
        apps.getOrPut(packageName to uid) {
            val manager = packageManager
            val application =
                runCatching { manager.getApplicationInfo(packageName, 0) }.getOrNull()
            val name =
                runCatching { application?.loadLabel(manager)?.toString() }
                    .getOrNull()
                    ?: packageName
            val icon =
                runCatching {
                    val source =
                        application?.loadIcon(manager)
                            ?: manager.defaultActivityIcon
                    // Drawing into a fixed ARGB bitmap gives the same size and format whatever
                    // drawable type the icon is.
                    Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).also { target ->
                        source.setBounds(0, 0, 64, 64)
                        source.draw(Canvas(target))
                    }
                }.getOrNull()
            name to icon
        }

    private fun entryFor(
        rankings: RankingMap,
        apps: MutableMap<Pair<String, Int>, Pair<String, Bitmap?>>,
        sbn: StatusBarNotification,
        isHidden: Boolean,
    ): HiddenNotificationEntry {
        val packageName = sbn.packageName
        val application = applicationPair(apps, packageName, sbn.uid)
        val name = application.first
        val content = HiddenNotificationContents.extract(sbn.notification, sbn.postTime)
        // Content is remembered by key so later reads can use it after the notification is gone.
        contents.remember(sbn.key, content)
        val ranking = NotificationListenerService.Ranking()
        // The ranking's channel is preferred. When getRanking returns false, the notification's
        // own channel id is used and the name is empty.
        val channel =
            if (rankings.getRanking(sbn.key, ranking)) ranking.channel else null
        return HiddenNotificationEntry(
            key = sbn.key,
            packageName = sbn.packageName,
            appName = name,
            title = content.title,
            text = content.text,
            icon = application.second,
            hidden = isHidden,
            ongoing = sbn.isOngoing,
            postTime = sbn.postTime,
            channelId = channel?.id ?: sbn.notification.channelId.orEmpty(),
            channelName = channel?.name?.toString().orEmpty(),
        )
    }

    companion object {
        private const val HISTORY_STORE = "hidden_notification_history"
        private const val HISTORY_ITEMS = "entries"
        const val SELECT_INPUT_METHOD_KEY = "-1|android|8|null|1000"
        const val SELECT_INPUT_METHOD_CHANNEL = "VIRTUAL_KEYBOARD"
        /**
         * One 365-day year in milliseconds.
         */
        const val HIDE_DURATION_MS = 365L * 24L * 60L * 60L * 1000L
        /**
         * A snooze short enough to act as an immediate restore.
         */
        const val RESTORE_DURATION_MS = 100L

        /**
         * The connected service. The companion functions use it, and readEntries checks against
         * it.
         */
        private var instance: HiddenNotificationsService? = null
        internal val mutableState = MutableStateFlow(HiddenNotificationsState())
        internal val state: StateFlow<HiddenNotificationsState> = mutableState.asStateFlow()

        internal fun component(context: Context): ComponentName =
            ComponentName(context, HiddenNotificationsService::class.java)

        /**
         * On Android 8.1 and later it asks NotificationManager. Earlier versions parse the
         * colon-separated component list in secure settings.
         */
        internal fun hasAccess(context: Context): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                context
                    .getSystemService(NotificationManager::class.java)!!
                    .isNotificationListenerAccessGranted(component(context))
            } else {
                Settings.Secure.getString(
                    context.contentResolver,
                    "enabled_notification_listeners",
                )
                    .orEmpty()
                    .split(':')
                    .any {
                        ComponentName.unflattenFromString(it) == component(context)
                    }
            }

        /**
         * Clears any message first. A connected service does a full refresh, including snooze
         * rules and channels. Otherwise a rebind is requested only when access is granted. Without
         * access, nothing further happens.
         */
        internal fun refresh(context: Context) {
            mutableState.value = mutableState.value.copy(error = null)
            val service = instance
            if (service != null) {
                service.scheduleRefresh(true)
            } else if (hasAccess(context)) {
                try {
                    NotificationListenerService.requestRebind(component(context))
                } catch (_: RuntimeException) {
                    mutableState.value =
                        mutableState.value.copy(
                            error =
                                R.string.hidden_notifications_connect_failed,
                        )
                }
            }
        }

        /**
         * Runs one change at a time: a second toggle while busyKey is set is ignored, as is any
         * toggle with no connected service. busyKey is cleared in finally, so it resets even on
         * failure or cancellation.
         */
        internal fun toggle(entry: HiddenNotificationEntry) {
            val service = instance ?: return
            if (mutableState.value.busyKey != null) {
                return
            }
            mutableState.value = mutableState.value.copy(busyKey = entry.key, error = null)
            service.work.launch {
                try {
                    service.operations.withLock {
                        service.changeHidden(entry.key, !entry.hidden)
                    }
                } catch (error: Exception) {
                    if (error is CancellationException) {
                        throw error
                    }
                    mutableState.value =
                        mutableState.value.copy(
                            error = R.string.hidden_notifications_action_failed,
                        )
                } finally {
                    mutableState.value = mutableState.value.copy(busyKey = null)
                }
            }
        }
    }
}
