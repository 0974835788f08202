/*
 * Covers three encrypted stores reached over their channels: the password history, the mood
 * records and the random answers. The DeviceKeyStore rule wraps each test. The tests write through
 * each channel and read back, checking validation, stale-revision errors, paging and size limits.
 * The last test deletes the keystore aliases and expects every call to be refused while the files
 * in noBackupFilesDir stay byte for byte as they were.
 */
package com.torlera.tianjuman

import android.content.ClipboardManager
import android.content.Context
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptedStoresTest {
    @get:Rule
    val keyStore = DeviceKeyStore()
    private val main = startMain()
    private val vault = "youxiang_mangabzly/password_tools"
    private val moods = "youxiang_mangabzly/mood_records"
    private val answers = "youxiang_mangabzly/random_answers"

    /**
     * Deletes one alias from AndroidKeyStore, as if the device had lost that key.
     */
    private fun loseKey(alias: String) = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias)

    /**
     * Builds version-1 history JSON, with createdAt 1 and empty rules for each value.
     */
    private fun history(vararg values: String) =
        """{"version":1,"entries":[${values.joinToString(",") { """{"value":"$it","createdAt":1,"rules":{}}""" }}]}"""

    @Test
    fun passwordHistoryWriteReadCopyAndClear() {
        val payload = history("Abcdefg1!", "Zyxwvut2?")
        assertEquals(true, main.dart.value(vault, "write", mapOf("payload" to payload)))
        assertEquals(payload, main.dart.value(vault, "read"))
        // "short7!" is refused, and the read that follows returns the earlier payload unchanged.
        assertEquals("password_vault_failed", main.dart.errorOf(vault, "write", mapOf("payload" to history("short7!"))))
        assertEquals(payload, main.dart.value(vault, "read"))

        assertEquals(true, main.dart.value(vault, "copy", mapOf("password" to "Abcdefg1!")))
        val clip = (main.get().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("Abcdefg1!", clip.getItemAt(0).text)
        // The copied clip must carry the sensitive flag in its description extras.
        assertTrue(clip.description.extras!!.getBoolean("android.content.extra.IS_SENSITIVE"))
        // "Abcdef1" is refused for copy just as a short value is for write.
        assertEquals("password_vault_failed", main.dart.errorOf(vault, "copy", mapOf("password" to "Abcdef1")))

        main.dart.value(vault, "clear")
        // After clear, read returns an empty string.
        assertEquals("", main.dart.value(vault, "read"))
    }

    @Test
    fun moodRecordsSaveSummaryPageAndStaleEdits() {
        // A day window that covers every time, so all records count as today.
        val day = mapOf("dayStart" to 0L, "dayEnd" to Long.MAX_VALUE)
        val first = (main.dart.value(moods, "save", day + mapOf("mood" to "calm", "note" to " 散步 ")) as Map<*, *>)["record"] as Map<*, *>
        // Two milliseconds apart, the second record gets a later createdAt and becomes
        // latestToday.
        Thread.sleep(2)
        val saved = main.dart.value(moods, "save", day + mapOf("mood" to "happy", "note" to "")) as Map<*, *>
        val summary = saved["summary"] as Map<*, *>
        assertEquals(2L, summary["total"])
        assertEquals("happy", (summary["latestToday"] as Map<*, *>)["mood"])
        // The note " 散步 " is stored trimmed.
        assertEquals("散步", first["note"])

        // Pages run newest first: with limit 1, page one holds "happy" and reports more.
        val page = main.dart.value(moods, "page", mapOf("limit" to 1)) as Map<*, *>
        assertEquals(true, page["hasMore"])
        val last = (page["records"] as List<*>).single() as Map<*, *>
        // The cursor is the last record's createdAt and id, so the next page holds only the first
        // record and hasMore is false.
        val next = main.dart.value(moods, "page", mapOf("limit" to 1, "beforeTime" to last["createdAt"], "beforeId" to last["id"])) as Map<*, *>
        assertEquals(listOf(first["id"]), (next["records"] as List<*>).map { (it as Map<*, *>)["id"] })
        assertEquals(false, next["hasMore"])

        // An updatedAt one below the stored value marks the edit as stale.
        val stale = mapOf("id" to first["id"], "updatedAt" to (first["updatedAt"] as Long) - 1)
        assertEquals("mood_changed", main.dart.errorOf(moods, "save", day + stale + mapOf("mood" to "sad", "note" to "")))
        assertEquals("mood_changed", main.dart.errorOf(moods, "delete", day + stale))
        // A clear with a revision one below the summary's is refused in the same way.
        assertEquals("mood_changed", main.dart.errorOf(moods, "clear", day + mapOf("revision" to (summary["revision"] as Long) - 1)))
        // The mood "angry" is refused with mood_storage_failed, and the total stays at 2.
        assertEquals("mood_storage_failed", main.dart.errorOf(moods, "save", day + mapOf("mood" to "angry", "note" to "")))
        assertEquals(2L, (main.dart.value(moods, "summary", day) as Map<*, *>)["total"])

        // Saving with the first record's fields and a new mood edits it in place, keeping
        // createdAt.
        val edited = (main.dart.value(moods, "save", day + first + mapOf("mood" to "sad")) as Map<*, *>)["record"] as Map<*, *>
        assertEquals("sad" to first["createdAt"], edited["mood"] to edited["createdAt"])
        assertEquals(1L, (main.dart.value(moods, "delete", day + edited) as Map<*, *>)["total"])
        assertEquals(0L, (main.dart.value(moods, "clear", day) as Map<*, *>)["total"])
    }

    @Test
    fun randomAnswersAddReadKeepTwentyAndClear() {
        var revision = org.json.JSONObject(main.dart.value(answers, "read") as String).getString("revision")
        // Each add must pass the revision returned by the previous one.
        for (n in 1..21) {
            val state = org.json.JSONObject(main.dart.value(answers, "add", mapOf("revision" to revision, "question" to "问$n", "answer" to "答")) as String)
            revision = state.getString("revision")
        }
        val entries = org.json.JSONObject(main.dart.value(answers, "read") as String).getJSONArray("entries")
        // Only 20 of 21 entries remain, newest first: index 0 is "问21", index 19 is "问2", and "问1"
        // has been dropped.
        assertEquals(20 to "问21", entries.length() to entries.getJSONObject(0).getString("question"))
        assertEquals("问2", entries.getJSONObject(19).getString("question"))
        // An outdated revision is refused with answers_changed.
        assertEquals("answers_changed", main.dart.errorOf(answers, "add", mapOf("revision" to "old", "question" to "问", "answer" to "答")))
        main.dart.value(answers, "clear", mapOf("revision" to revision))
        assertEquals(0, org.json.JSONObject(main.dart.value(answers, "read") as String).getJSONArray("entries").length())
    }

    @Test
    fun aLostKeyRefusesAndKeepsTheData() {
        val day = mapOf("dayStart" to 0L, "dayEnd" to Long.MAX_VALUE)
        main.dart.value(vault, "write", mapOf("payload" to history("Abcdefg1!")))
        main.dart.value(moods, "save", day + mapOf("mood" to "calm", "note" to ""))
        val revision = org.json.JSONObject(main.dart.value(answers, "read") as String).getString("revision")
        main.dart.value(answers, "add", mapOf("revision" to revision, "question" to "问", "answer" to "答"))
        // Snapshots every file's bytes after seeding all three stores, to compare once the keys
        // are gone.
        val files = main.get().noBackupFilesDir.listFiles()!!.filter(File::isFile).associate { it.name to it.readBytes().toList() }
        listOf("jth_password_history_v1", "jth_mood_records_v1", "jth_random_answers_v1").forEach(::loseKey)

        assertEquals("vault_key_unavailable", main.dart.errorOf(vault, "read"))
        assertEquals("vault_key_unavailable", main.dart.errorOf(vault, "write", mapOf("payload" to history("Zyxwvut2?"))))
        assertEquals("mood_key_unavailable", main.dart.errorOf(moods, "summary", day))
        assertEquals("mood_key_unavailable", main.dart.errorOf(moods, "save", day + mapOf("mood" to "sad", "note" to "")))
        assertEquals("answers_key_unavailable", main.dart.errorOf(answers, "read"))
        assertEquals("answers_key_unavailable", main.dart.errorOf(answers, "add", mapOf("revision" to revision, "question" to "问", "answer" to "答")))
        // Exactly these three files must exist in noBackupFilesDir.
        assertEquals(files.keys, setOf("password_history.v1", "random_answers.v1", "mood_records.v1.db"))
        // Each file must be byte for byte what it was before the keys were lost.
        files.forEach { (name, bytes) -> assertEquals(name, bytes, File(main.get().noBackupFilesDir, name).readBytes().toList()) }
    }
}
