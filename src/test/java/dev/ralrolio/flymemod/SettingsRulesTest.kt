/*
 * Unit tests of the settings helpers: the parsers for snoozed notifications and notification
 * channels, the JSON settings backup, how system setting values are displayed, and the
 * media-folder switch on the state folder under DeviceSettingsShadows.STATE. Each test checks one
 * fixed input against an exact expected value, so the expected results show which input lines the
 * parsers keep.
 */
package dev.ralrolio.flymemod

import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsRulesTest {
    @Test
    fun snoozeRulesKeepLiveRulesOfThisUser() {
        // Only two of the seven keys survive. The repeated com.chat key counts once, and the user
        // -1 key is kept with user 0. User 10 is another user. Until 500 is before now = 1000. A
        // space breaks the package name, and the last key lacks fields.
        val dump = """
            Pending snoozed notifications
                key: 0|com.chat|5|null|10123 until: 2000
                key: 0|com.chat|5|null|10123 until: 2000
                key: -1|android|8|null|1000 until: 3000
                key: 10|com.work|1|null|1010123 until: 3000
                key: 0|com.old|2|null|10124 until: 500
                key: 0|bad name|2|null|10124 until: 3000
                key: 0|com.short until: 3000
        """.trimIndent()
        assertEquals(
            listOf(
                PersistedHiddenNotification("0|com.chat|5|null|10123", "com.chat", "5"),
                PersistedHiddenNotification("-1|android|8|null|1000", "android", "8"),
            ),
            HiddenNotificationSnoozes.parse(dump, user = 0, now = 1000),
        )
    }

    @Test
    fun channelNamesFollowTheirAppHeader() {
        // The user comes from the header's uid: 1010123 / 100000 = user 10. A deleted channel, a
        // null name and an app with uid -1 give no entry.
        val dump = """
              AppSettings: com.chat (1010123) importance=3
                NotificationChannel{mId='msg', mName=Messages, mDescription=, mImportance=4
                NotificationChannel{mId='old', mName=Old, mDescription=, mDeleted=true
                NotificationChannel{mId='none', mName=null, mDescription=
              AppSettings: com.gone (-1) importance=3
                NotificationChannel{mId='x', mName=Hidden, mDescription=
        """.trimIndent()
        assertEquals(mapOf(Triple("com.chat", 10, "msg") to "Messages"), HiddenNotificationChannels.parse(dump))
    }

    @Test
    fun backupRoundTripKeepsTypes() {
        val values = mapOf<String, Any>(
            "a" to true, "b" to 7, "c" to 3_000_000_000L, "d" to 0.5f, "e" to "text", "f" to setOf("y", "x"),
        )
        // Encode drops the null entry, so decode returns exactly the six typed values, including a
        // Long beyond Int range and a set.
        val json = SettingsBackup.encode(values + ("skipped" to null))
        assertEquals(values, SettingsBackup.decode(ByteArrayInputStream(json.toByteArray())))
        // Decode throws if the version changes, or if a declared type no longer matches its value.
        listOf(
            json.replace("\"version\": 1", "\"version\": 2"),
            json.replace("\"type\": \"int\"", "\"type\": \"boolean\""),
        ).forEach { bad ->
            assertThrows(IllegalArgumentException::class.java) { SettingsBackup.decode(ByteArrayInputStream(bad.toByteArray())) }
        }
    }

    @Test
    fun systemSettingsDisplayTheirUnits() {
        assertEquals("300 ms", SystemSetting.LONG_PRESS.display(300))
        // The animation scale is stored in percent, so 70 shows as 0.70x.
        assertEquals("0.70x", SystemSetting.ANIMATION.display(70))
    }

    @Test
    fun blockedMediaFolderBecomesAFileThroughRoot() {
        // The empty folder turns into a file when blocked and is removed when unblocked.
        val folder = File(DeviceSettingsShadows.STATE, "data/media/0/Alarms").apply { deleteRecursively(); mkdirs() }
        updateMediaFolder("Alarms", blocked = true)
        assertTrue(folder.isFile)
        updateMediaFolder("Alarms", blocked = false)
        assertFalse(folder.exists())
        // A folder that holds files is left as it is.
        File(folder, "tone.ogg").apply { parentFile!!.mkdirs() }.writeText("x")
        updateMediaFolder("Alarms", blocked = true)
        assertTrue(folder.isDirectory)
    }
}
