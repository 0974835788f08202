/*
 * Keeps a per-day log of drama watching time in a JSON file and reports how many half-hour buckets
 * today has reached against the last bucket reminded about. recordSlices merges watch slices into
 * each day's drama entries, saves, then totals the current day. Reminder.shown only advances when
 * markReminded records a higher bucket. Every load and save passes through validate, and writes go
 * through AtomicFile so a failed write leaves the earlier file in place.
 */
package app.drama

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class WatchStatistics(context: Context) {
    /**
     * Uses the application context and noBackupFilesDir, so this instance holds no Activity.
     */
    val file = AtomicFile(
        File(context.applicationContext.noBackupFilesDir, "watch_statistics.v1.json")
    )

    data class Slice(val day: String, val id: String, val title: String, val episode: Int, val millis: Long, val end: Long)
    data class Reminder(val day: String, val bucket: Long, val shown: Long)

    /**
     * Each slice adds its millis to that drama's total for its day, adds its episode once, and
     * overwrites title and lastAt with the slice's values. A slice with non-positive millis or
     * episode throws before save, so nothing from that call is written.
     */
    fun recordSlices(slices: List<Slice>, now: Long): Reminder {
        val root = readStore()
        val days = root.getJSONObject("days")
        slices.forEach { slice ->
            require(slice.millis > 0 && slice.episode > 0)
            val dramas = ensureDay(days, slice.day).getJSONObject("dramas")
            val item = dramas.optJSONObject(slice.id) ?: JSONObject().put("millis", 0L).put("episodes", JSONArray()).also { dramas.put(slice.id, it) }
            val episodes = item.getJSONArray("episodes")
            // A linear scan keeps episode numbers unique; two slices for episode 3 leave [3].
            if ((0 until episodes.length()).none { episodes.getInt(it) == slice.episode }) episodes.put(slice.episode)
            item.put("title", slice.title).put("millis", item.getLong("millis") + slice.millis).put("lastAt", slice.end)
        }
        // An empty list skips the write but still computes the reminder from stored data.
        if (slices.isNotEmpty()) save(root)
        val day = formatDay(now)
        val selected = days.optJSONObject(day)
        val dramas = selected?.getJSONObject("dramas")
        val total = dramas?.keys()?.asSequence()?.sumOf { dramas.getJSONObject(it).getLong("millis") } ?: 0L
        // One bucket per half hour watched on the day
        return Reminder(day, total / (30L * 60_000L), selected?.getLong("remindedBucket") ?: 0L)
    }

    fun markReminded(key: String, bucket: Long) {
        val root = readStore()
        val days = root.getJSONObject("days")
        val day = ensureDay(days, key)
        // Only a strictly higher bucket counts, so repeating the same or an older bucket neither
        // bumps reminders nor rewrites the file.
        if (bucket > day.getLong("remindedBucket")) {
            day.put("remindedBucket", bucket).put("reminders", day.getLong("reminders") + 1)
            save(root)
        }
    }

    fun statisticsMap(): Map<String, Any?> {
        val days = readStore().getJSONObject("days")
        return mapOf("days" to days.keys().asSequence().sortedDescending().toList().map { day ->
            val item = days.getJSONObject(day)
            val dramas = item.getJSONObject("dramas")
            mapOf("day" to day, "reminders" to item.getLong("reminders"), "dramas" to dramas.keys().asSequence().toList().map { id ->
                val drama = dramas.getJSONObject(id)
                mapOf("id" to id, "title" to drama.getString("title"), "millis" to drama.getLong("millis"), "lastAt" to drama.getLong("lastAt"), "episodes" to (0 until drama.getJSONArray("episodes").length()).map { drama.getJSONArray("episodes").getInt(it) })
            })
        })
    }

    /**
     * Returns the existing day unchanged, or inserts a new one with zero counters and no dramas.
     */
    fun ensureDay(days: JSONObject, key: String): JSONObject = days.optJSONObject(key) ?: JSONObject().put("reminders", 0L).put("remindedBucket", 0L).put("dramas", JSONObject()).also { days.put(key, it) }

    /**
     * With no file present, returns a fresh version-1 store without touching disk. Otherwise the
     * size is capped at 16 MiB and the parsed document must pass validate, so malformed data
     * throws rather than being partly used.
     */
    fun readStore() = if (file.baseFile.exists() || File("${file.baseFile.path}.bak").exists()) file.openRead().use { stream ->
        require(file.baseFile.length() in 1L..(16L * 1024L * 1024L))
        JSONObject(stream.readBytes().toString(Charsets.UTF_8)).also(::validate)
    } else JSONObject().put("version", 1).put("days", JSONObject())

    fun save(root: JSONObject) {
        validate(root)
        val bytes = root.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= 16 * 1024 * 1024)
        val stream = file.startWrite()
        // failWrite discards the partial write on any exception, which is then rethrown.
        try { stream.write(bytes); file.finishWrite(stream) } catch (error: Exception) { file.failWrite(stream); throw error }
    }

    /**
     * Requires version 1, yyyy-MM-dd day keys, non-negative counters, positive numeric drama ids,
     * non-blank titles, positive lastAt and positive episodes.
     */
    fun validate(root: JSONObject) {
        require(root.getInt("version") == 1)
        val days = root.getJSONObject("days")
        days.keys().forEach { key ->
            require(Regex("\\d{4}-\\d{2}-\\d{2}").matches(key))
            val day = days.getJSONObject(key)
            require(day.getLong("reminders") >= 0 && day.getLong("remindedBucket") >= 0)
            val dramas = day.getJSONObject("dramas")
            dramas.keys().forEach { id ->
                require(id.toLongOrNull().let { it != null && it > 0 }); val drama = dramas.getJSONObject(id)
                require(drama.getString("title").isNotBlank() && drama.getLong("millis") >= 0 && drama.getLong("lastAt") > 0)
                val episodes = drama.getJSONArray("episodes"); repeat(episodes.length()) { require(episodes.getInt(it) > 0) }
            }
        }
    }

    companion object {
        /**
         * Uses the default time zone; Locale.US keeps the digits ASCII so keys match the validate
         * pattern.
         */
        fun formatDay(value: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(value))
        /**
         * Each pass ends a slice at the earlier of to and the next local midnight. A cursor at
         * 23:30 with to at 00:45 gives a 30-minute slice dated that day, then a 45-minute slice
         * dated the next.
         */
        fun splitIntoSlices(id: String, title: String, episode: Int, from: Long, to: Long): List<Slice> {
            val result = mutableListOf<Slice>(); var cursor = from
            while (cursor < to) {
                val boundary = Calendar.getInstance().apply { timeInMillis = cursor; add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
                val end = min(to, boundary)
                result += Slice(formatDay(cursor), id, title, episode, end - cursor, end)
                cursor = end
            }
            return result
        }
    }
}
