/*
 * Drives the history, favourites and watch-statistics method channels as Dart would, through the
 * messenger of a started MainActivity. Each test first seeds the stores directly, through
 * WatchHistoryStore, WatchStatistics or old preferences. Every changing call passes the revision
 * from the latest reply, and a stale revision is refused with history_changed or favorites_changed
 * and changes nothing. Consent is stored only after the activity has started, so these tests rely
 * on the handlers reading it on each call.
 */
package com.torlera.tianjuman

import android.content.Context
import app.drama.WatchStatistics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryChannelsTest {
    private val history = "com.torlera.tianjuman/short_drama_history"
    private val stats = "com.torlera.tianjuman/watch_statistics"
    private val main = startMain()

    private fun read(method: String = "read") = main.dart.value(history, method) as Map<*, *>
    /**
     * Keeps the order of the reply, so assertions on it also check that entries come newest first.
     */
    private fun ids(state: Map<*, *>) = (state["entries"] as List<*>).map { (it as Map<*, *>)["id"] }

    @Test
    fun historyReadDeleteAndClearWithTheRevision() {
        consent()
        val store = WatchHistoryStore(app)
        for ((id, at) in listOf(5L to 1_000L, 6L to 2_000L)) {
            // Drama 6 is saved later (2000 against 1000), which is why the read lists 6 before 5.
            // The ids are saved as numbers but come back as strings.
            store.saveProgress(id, "剧$id", "", 2, 10L, at, store.loadResume(id).epoch)
        }
        val before = read()
        assertEquals(listOf("6", "5"), ids(before))
        val after = main.dart.value(history, "delete", mapOf("id" to "6", "revision" to before["revision"])) as Map<*, *>
        assertEquals(listOf("5"), ids(after))
        // The first revision went stale with the delete, so this clear is refused and the next
        // read still holds 5.
        assertEquals("history_changed", main.dart.errorOf(history, "clear", mapOf("revision" to before["revision"])))
        assertEquals(listOf("5"), ids(read()))
        main.dart.value(history, "clear", mapOf("revision" to after["revision"]))
        assertEquals(emptyList<Any>(), ids(read()))
    }

    @Test
    fun legacyPlaybackPreferencesMoveIntoTheHistoryOnFirstRead() {
        consent()
        val legacy = app.getSharedPreferences("short_drama_playback", Context.MODE_PRIVATE)
        legacy.edit().putInt("42_episode", 4).putLong("42_position", 40_000L).putLong("42_duration", 90_000L).commit()
        // The read alone does the move: afterwards the old preference file is empty, and drama 42
        // resumes at episode 4, 40000 ms.
        read()
        assertTrue(legacy.all.isEmpty())
        val resume = WatchHistoryStore(app).loadResume(42)
        assertEquals(4 to 40_000L, resume.episode to resume.position)
    }

    @Test
    fun favoritesAddReadDeleteAndClear() {
        consent()
        fun entry(id: String) = mapOf("id" to id, "title" to "剧$id", "cover" to "", "episodes" to 12, "finished" to false)
        var state = read("favoritesRead")
        for (id in listOf("1", "2")) {
            // Each add takes the revision from the previous reply. The list then reads 2 before 1,
            // newest first.
            state = main.dart.value(history, "favoriteAdd", mapOf("revision" to state["revision"], "entry" to entry(id))) as Map<*, *>
        }
        assertEquals(listOf("2", "1"), ids(read("favoritesRead")))
        assertEquals("favorites_changed", main.dart.errorOf(history, "favoritesClear", mapOf("revision" to "old")))
        // The refused add leaves the revision unchanged, because the delete below still succeeds
        // with the revision from before it.
        assertEquals("favorites_storage_failed",
            main.dart.errorOf(history, "favoriteAdd", mapOf("revision" to state["revision"], "entry" to entry("x"))))
        state = main.dart.value(history, "favoriteDelete", mapOf("revision" to state["revision"], "entry" to mapOf("id" to "2"))) as Map<*, *>
        assertEquals(listOf("1"), ids(state))
        main.dart.value(history, "favoritesClear", mapOf("revision" to state["revision"]))
        assertEquals(emptyList<Any>(), ids(read("favoritesRead")))
    }

    @Test
    fun statisticsReadGivesTheDaysNewestFirst() {
        consent()
        val statistics = WatchStatistics(app)
        // Both slices on the later day are drama 5, episode 2: 30 min + 1 min gives 31 × 60000 ms
        // and the single episode list [2]. That day comes first.
        statistics.recordSlices(listOf(
            WatchStatistics.Slice("2026-03-01", "5", "剧5", 1, 60_000L, 1L),
            WatchStatistics.Slice("2026-03-02", "5", "剧5", 2, 30 * 60_000L, 2L),
            WatchStatistics.Slice("2026-03-02", "5", "剧5", 2, 60_000L, 3L),
        ), 0L)
        statistics.markReminded("2026-03-02", 1)
        val days = (main.dart.value(stats, "read") as Map<*, *>)["days"] as List<*>
        assertEquals(listOf("2026-03-02", "2026-03-01"), days.map { (it as Map<*, *>)["day"] })
        val newest = days.first() as Map<*, *>
        val drama = (newest["dramas"] as List<*>).single() as Map<*, *>
        assertEquals(listOf<Any>(1L, 31 * 60_000L, listOf(2)), listOf(newest["reminders"], drama["millis"], drama["episodes"]))
    }

    @Test
    fun everyMethodIsRefusedBeforeConsent() {
        // No consent is stored in this test and no arguments are passed, so privacy_required must
        // be decided before any argument is read.
        for (method in listOf("read", "delete", "clear", "favoritesRead", "favoriteAdd", "favoriteDelete", "favoritesClear")) {
            assertEquals("privacy_required", main.dart.errorOf(history, method))
        }
        assertEquals("privacy_required", main.dart.errorOf(stats, "read"))
        assertEquals("privacy_required", main.dart.errorOf(stats, "showPlayerToast"))
    }
}
