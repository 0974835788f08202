/*
 * Keeps the favorites list in a versioned JSON document inside the app's no-backup directory,
 * written through AtomicFile. Every change goes through updateFavorites, which compares the
 * caller's revision with the stored one before touching anything. After the change it stamps a
 * fresh random revision, so anyone holding the old value has to read again. Reads and writes both
 * pass through validateFavorites, so a malformed file fails on load and a malformed result is
 * never saved. Callers get plain maps whose entries are sorted newest first.
 */
package app.drama

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class FavoriteStore(
    context: Context,
) {
    private val appContext = context.applicationContext

    fun getFavorites(): Map<String, Any> =
        readFavorites().toEntryMaps()

    fun updateFavorites(
        method: String,
        expectedRevision: String,
        entry: Map<*, *>?,
    ): Map<String, Any> {
        val current = readFavorites()
        // This is an optimistic lock. A mismatch throws with the exact message
        // "favorites_changed", and the channel handler matches on that message to pick its error
        // code.
        if (current.getString("revision") != expectedRevision) {
            throw IllegalStateException("favorites_changed")
        }

        // The id comes from the entry map even for favoriteDelete, so deletes must also send an
        // entry that carries an "id".
        val entryId = entry?.get("id") as? String
        // Apart from clear, the id must parse as a positive long. For example "42" passes, while
        // "0", "-3" and "abc" all fail with IllegalArgumentException.
        require(method == "favoritesClear" || entryId?.toLongOrNull()?.let { it > 0L } == true)

        val source = current.getJSONArray("entries")
        val entries = JSONArray()
        // The new entry is placed first, and the copy loop below drops any stored entry with the
        // same id. Adding an existing id therefore replaces it instead of creating a duplicate.
        if (method == "favoriteAdd") {
            requireNotNull(entry)
            entries.put(JSONObject()
                .put("id", entryId)
                .put("title", entry["title"] as? String ?: throw IllegalArgumentException())
                .put("cover", entry["cover"] as? String ?: throw IllegalArgumentException())
                .put("episodes", (entry["episodes"] as? Number ?: throw IllegalArgumentException()).toInt())
                .put("finished", entry["finished"] as? Boolean ?: throw IllegalArgumentException())
                .put("savedAt", System.currentTimeMillis()))
        }
        // Clear skips the copy and leaves entries empty. Delete copies everything except the
        // matching id.
        if (method != "favoritesClear") {
            for (index in 0 until source.length()) {
                val stored = source.getJSONObject(index)
                if (stored.getString("id") != entryId) {
                    entries.put(stored)
                }
            }
        }

        current
            .put("entries", entries)
            .put("revision", UUID.randomUUID().toString())
        writeFavorites(current)
        return current.toEntryMaps()
    }

    private fun favoritesFile(): AtomicFile =
        AtomicFile(File(appContext.noBackupFilesDir, "short_drama_favorites.v1.json"))

    private fun readFavorites(): JSONObject {
        val file = favoritesFile()
        // AtomicFile may leave only the ".bak" file after an interrupted write. A fresh empty
        // document is created only when neither file exists.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) {
            val initial = JSONObject()
                .put("version", 1)
                .put("revision", UUID.randomUUID().toString())
                .put("entries", JSONArray())
            writeFavorites(initial)
            return initial
        }

        return file.openRead().use { input ->
            require(file.baseFile.length() in 1L..8_388_608L)
            val bytes = input.readBytes()
            val value = JSONObject(String(bytes, Charsets.UTF_8))
            validateFavorites(value)
            value
        }
    }

    private fun JSONObject.toEntryMaps(): Map<String, Any> {
        val source = getJSONArray("entries")
        val entries = (0 until source.length()).map { source.getJSONObject(it) }
            .sortedWith { left, right -> right.getLong("savedAt").compareTo(left.getLong("savedAt")) }
            .map { entry ->
                mapOf(
                    "id" to entry.getString("id"),
                    "title" to entry.getString("title"),
                    "cover" to entry.getString("cover"),
                    "episodes" to entry.getInt("episodes"),
                    "finished" to entry.getBoolean("finished"),
                    "savedAt" to entry.getLong("savedAt"),
                )
            }
        // The revision travels with the entries so the caller can send it back on its next update.
        return mapOf("revision" to getString("revision"), "entries" to entries)
    }

    private fun validateFavorites(value: JSONObject) {
        require(value.getInt("version") == 1 &&
            value.getString("revision").isNotEmpty()
        )
        val source = value.getJSONArray("entries")
        val ids = mutableSetOf<String>()
        for (index in 0 until source.length()) {
            val entry = source.getJSONObject(index)
            // An id that does not parse counts as 0 and fails. ids.add returns false on a repeated
            // id, which rejects duplicates.
            require((entry.getString("id").toLongOrNull() ?: 0L) > 0L &&
                ids.add(entry.getString("id")) &&
                entry.getString("title").let { it.isNotBlank() && it.length <= 2_048 } &&
                entry.getString("cover").length <= 16_384 &&
                entry.getInt("episodes") >= 0 &&
                entry.getBoolean("finished") == entry.getBoolean("finished") &&
                entry.getLong("savedAt") in 1L..8_640_000_000_000_000L
            )
        }
    }

    private fun writeFavorites(value: JSONObject) {
        // Validation runs before any bytes reach disk, so an invalid document throws and leaves
        // the current file unchanged.
        validateFavorites(value)
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        // This is the same 8 MiB ceiling that readFavorites enforces, so anything written can be
        // read back.
        require(bytes.size <= 8_388_608)
        val file = favoritesFile()
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            // failWrite drops the partial output and keeps the previous file, then the error is
            // rethrown to the caller.
            file.failWrite(output)
            throw error
        }

        // Reads the file back and checks that the new revision actually landed on disk.
        val readBack = file.openRead().use { input ->
            JSONObject(String(input.readBytes(), Charsets.UTF_8))
        }
        check(readBack.getString("revision") == value.getString("revision"))
    }
}
