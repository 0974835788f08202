/*
 * Keeps a short-drama watch history as one JSON document in an AtomicFile under no-backup storage,
 * and on first read moves legacy playback preferences into it. Each change reads the whole
 * document, edits it, validates it, writes it atomically and reads it back to confirm the
 * revision. The revision lets delete reject stale requests, and the epoch lets saveProgress drop
 * writes begun before a delete. Work passed to runAsync runs one task at a time on a shared
 * background thread, and its result is posted to the main thread.
 */
package com.torlera.tianjuman

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class WatchHistoryStore(context: Context) {
    companion object {
        /**
         * Lives in the companion, so every instance shares this one thread and tasks sent through
         * runAsync never overlap.
         */
        val executor = Executors.newSingleThreadExecutor()
        val mainHandler = Handler(Looper.getMainLooper())
        private val MAX_FILE_BYTES = 8 * 1024 * 1024
        private val MAX_TITLE_BYTES = 2048
        private val MAX_COVER_BYTES = 16 * 1024
    }

    val context = context.applicationContext

    /**
     * The epoch read here must be passed back to saveProgress, or the save is ignored.
     */
    data class Resume(
        val epoch: String,
        val episode: Int,
        val position: Long,
    )

    fun createEmptyHistory(): JSONObject =
        JSONObject()
            .put("version", 1)
            .put("revision", UUID.randomUUID().toString())
            .put("epoch", UUID.randomUUID().toString())
            .put("entries", JSONArray())

    fun historyFile(): AtomicFile =
        AtomicFile(File(context.noBackupFilesDir, "short_drama_history.v1.json"))

    fun readHistory(): JSONObject {
        val file = historyFile()
        /**
         * The history counts as missing only when the backup file is also absent, since AtomicFile
         * can restore from that backup after an interrupted write.
         */
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) {
            // No history file yet: migrate legacy playback preferences into a new one.
            val history = createEmptyHistory()
            val entries = history.getJSONArray("entries")
            val preferences = context.getSharedPreferences("short_drama_playback", Context.MODE_PRIVATE)
            preferences.all.forEach { (key, value) ->
                if (key.endsWith("_episode") && value is Int) {
                    val id = key.removeSuffix("_episode")
                    // For example, the key "42_episode" with value 3 becomes entry "42" at episode
                    // 3, taking its position from "42_position". It gets a blank title and a
                    // watchedAt of 0, so toResultMap hides it, but loadResume still finds it.
                    if ((id.toLongOrNull() ?: 0L) > 0 && value > 0) {
                        entries.put(
                            JSONObject()
                                .put("id", id)
                                .put("title", "")
                                .put("cover", "")
                                .put("episode", value)
                                .put("position", (preferences.all["${id}_position"] as? Number)?.toLong()?.coerceAtLeast(0) ?: 0L)
                                .put("watchedAt", 0L),
                        )
                    }
                }
            }
            // The new file is written before the preferences are cleared, so a failed write keeps
            // the legacy data for the next read.
            writeHistory(history)
            check(preferences.edit().clear().commit())
            return history
        }
        val history =
            file.openRead().use { input ->
                require(file.baseFile.length() in 1..MAX_FILE_BYTES.toLong())
                JSONObject(input.readBytes().toString(Charsets.UTF_8))
            }
        validate(history)
        val preferences = context.getSharedPreferences("short_drama_playback", Context.MODE_PRIVATE)
        /**
         * Clears any preference data written after migration, so it cannot linger next to the
         * file.
         */
        if (preferences.all.isNotEmpty()) {
            check(preferences.edit().clear().commit())
        }
        return history
    }

    fun loadResume(id: Long): Resume {
        val history = readHistory()
        // When no entry has this id, the result falls back to episode 1 at position 0.
        val entry = history.getJSONArray("entries").let { entries -> (0 until entries.length()).map { entries.getJSONObject(it) } }
            .firstOrNull { it.getString("id") == id.toString() }
        return Resume(
            epoch = history.getString("epoch"),
            episode = entry?.getInt("episode") ?: 1,
            position = entry?.getLong("position") ?: 0L,
        )
    }

    fun saveProgress(
        id: Long,
        title: String,
        cover: String,
        episode: Int,
        position: Long,
        watchedAt: Long,
        epoch: String,
    ) {
        val history = readHistory()
        // A changed epoch means a delete happened after the caller's loadResume, so the save is
        // silently dropped; a blank title or non-positive episode is dropped the same way.
        if (history.getString("epoch") != epoch) return
        if (title.isBlank() || episode <= 0) return

        val entries = history.getJSONArray("entries")
        // The new entry goes first and the other ids follow in their old order, so each id appears
        // only once and the latest save leads the array.
        val next =
            JSONArray().put(
                JSONObject()
                    .put("id", id.toString())
                    .put("title", title)
                    .put("cover", cover)
                    .put("episode", episode)
                    .put("position", position.coerceAtLeast(0))
                    .put("watchedAt", watchedAt),
            )
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            if (entry.getString("id") != id.toString()) next.put(entry)
        }
        history.put("entries", next).put("revision", UUID.randomUUID().toString())
        writeHistory(history)
    }

    fun getHistory(): Map<String, Any> = toResultMap(readHistory())

    fun delete(id: String?, revision: String): Map<String, Any> {
        val history = readHistory()
        // The caller must pass the revision from its last getHistory or delete result; otherwise
        // this throws IllegalStateException with "history_changed".
        check(history.getString("revision") == revision) { "history_changed" }
        val entries = history.getJSONArray("entries")
        val next = JSONArray()
        // A null id clears every entry, while a numeric id above zero removes only that entry.
        if (id != null) {
            require((id.toLongOrNull() ?: 0L) > 0)
            for (index in 0 until entries.length()) {
                val entry = entries.getJSONObject(index)
                if (entry.getString("id") != id) next.put(entry)
            }
        }
        // A new epoch invalidates every Resume handed out before, so saveProgress calls still in
        // flight are dropped.
        history.put("entries", next)
            .put("revision", UUID.randomUUID().toString())
            .put("epoch", UUID.randomUUID().toString())
        writeHistory(history)
        check(context.getSharedPreferences("short_drama_playback", Context.MODE_PRIVATE).edit().clear().commit())
        return toResultMap(history)
    }

    fun toResultMap(history: JSONObject): Map<String, Any> {
        val entries = history.getJSONArray("entries")
        return mapOf(
            "revision" to history.getString("revision"),
            "entries" to
                (0 until entries.length())
                    .map { entries.getJSONObject(it) }
                    .filter { it.getLong("watchedAt") > 0 && it.getString("title").isNotBlank() }
                    .sortedWith(compareByDescending({ it.getLong("watchedAt") }))
                    .map {
                        mapOf(
                            "id" to it.getString("id"),
                            "title" to it.getString("title"),
                            "cover" to it.getString("cover"),
                            "episode" to it.getInt("episode"),
                            "position" to it.getLong("position"),
                            "watchedAt" to it.getLong("watchedAt"),
                        )
                    },
        )
    }

    fun runAsync(action: (WatchHistoryStore) -> Any?, done: (Result<Any?>) -> Unit) {
        executor.execute {
            // Exceptions from require and check become a failed Result instead of escaping on the
            // executor thread.
            val result = runCatching { action(this) }
            mainHandler.post { done(result) }
        }
    }

    fun validate(history: JSONObject) {
        require(history.getInt("version") == 1)
        require(history.getString("revision").isNotEmpty())
        require(history.getString("epoch").isNotEmpty())
        val entries = history.getJSONArray("entries")
        val ids = HashSet<String>()
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            val id = entry.getString("id")
            // ids.add returns false for an id seen before, so duplicate ids fail validation.
            require((id.toLongOrNull() ?: 0L) > 0 && ids.add(id))
            require(entry.getInt("episode") > 0 && entry.getLong("position") >= 0)
            require(entry.getLong("watchedAt") in 0..8_640_000_000_000_000L)
            require(entry.getString("title").length <= MAX_TITLE_BYTES)
            require(entry.getString("cover").length <= MAX_COVER_BYTES)
        }
    }

    fun writeHistory(history: JSONObject) {
        validate(history)
        val bytes = history.toString().toByteArray(Charsets.UTF_8)
        // Uses the same limit readHistory enforces, so any file written here can be read back.
        require(bytes.size <= MAX_FILE_BYTES)
        val file = historyFile()
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
        // Read the file back to make sure the new revision was persisted.
        val verified = file.openRead().use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }
        check(verified.getString("revision") == history.getString("revision"))
    }
}
