/*
 * Runs the short-drama bridge inside the main activity, with consent given and the zone set by
 * noonZone, and talks to it over its channels as Dart would. The tests cover reopening at the
 * saved point, watch time reaching the statistics, and the half-hour reminder with its token. They
 * also check that only resumed and focused time counts, that a stretch splits at midnight, that a
 * locked episode unlocks through the reward ad, and that bad or unconsented opens are refused.
 * player reads DramaPlayer.current, which the tests expect to be null once the drama is closed.
 */
package com.torlera.tianjuman

import android.view.ViewGroup
import app.drama.WatchStatistics
import com.bytedance.sdk.djx.DramaPlayer
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DramaTest {
    private val drama = "com.torlera.tianjuman/short_drama"
    private val stats = "com.torlera.tianjuman/watch_statistics"
    /**
     * Kept so finish can restore the default zone that noonZone changes.
     */
    private val zone = TimeZone.getDefault()
    private lateinit var main: org.robolectric.android.controller.ActivityController<MainActivity>
    private val player get() = DramaPlayer.current!!

    @Before
    fun start() {
        noonZone()
        consent()
        main = startMain()
    }

    @After
    fun finish() {
        main.pause().stop().destroy()
        TimeZone.setDefault(zone)
    }

    private fun args(id: String = "7", title: String = "春日", adCodeId: String = "code") =
        mapOf("id" to id, "title" to title, "cover" to "https://example.com/c.png", "adCodeId" to adCodeId)

    private fun open(adCodeId: String = "code") = main.dart.value(drama, "open", args(adCodeId = adCodeId))

    /**
     * Reads the statistics and picks the entry whose day is today by formatDay; single fails if
     * there is no such day or more than one.
     */
    private fun todaysDramas(): List<Map<*, *>> {
        val days = (main.dart.value(stats, "read") as Map<*, *>)["days"] as List<*>
        val today = days.map { it as Map<*, *> }.single { it["day"] == WatchStatistics.formatDay(System.currentTimeMillis()) }
        @Suppress("UNCHECKED_CAST")
        return today["dramas"] as List<Map<*, *>>
    }

    @Test
    fun reopensAtTheSavedEpisodeAndPosition() {
        // With no history, a drama opens at episode 1, position 0.
        assertEquals(mapOf<String, Any>("episode" to 1, "position" to 0L), open())
        val view = player.view
        assertTrue(view.parent is ViewGroup)
        player.play(3)
        // 40 seconds of play on episode 3 is what close must save; reopening then returns episode
        // 3 at 40,000 ms.
        advance(40_000)
        main.dart.value(drama, "close")
        assertNull(DramaPlayer.current)
        // Closing detaches the player view from its parent.
        assertNull(view.parent)
        assertEquals(mapOf<String, Any>("episode" to 3, "position" to 40_000L), open())
        val entry = ((main.dart.value("com.torlera.tianjuman/short_drama_history", "read") as Map<*, *>)["entries"] as List<*>)
            .single() as Map<*, *>
        assertEquals(listOf("7", "春日", 3, 40_000L), listOf(entry["id"], entry["title"], entry["episode"], entry["position"]))
    }

    @Test
    fun watchTimeReachesTheStatisticsAndRemindsAfterHalfAnHour() {
        open()
        player.play()
        // 31 minutes passes the first half-hour bucket, so exactly one remind call reaches Dart.
        advance(31 * 60_000L)
        player.pause()
        idleUntil { main.dart.received.isNotEmpty() }
        val (channel, call) = main.dart.received.single()
        assertEquals(stats to "remind", channel to call.method)
        val watched = todaysDramas().single()
        // 31 × 60,000 = 1,860,000 ms counted, on episode 1.
        assertEquals(listOf("7", 31 * 60_000L, listOf(1)), listOf(watched["id"], watched["millis"], watched["episodes"]))

        // A token other than the held one shows nothing.
        assertEquals(false, main.dart.value(stats, "showPlayerToast", mapOf("token" to "stale")))
        assertEquals(true, main.dart.value(stats, "showPlayerToast", call.arguments))
        assertEquals(call.argument<String>("message"), ShadowToast.getTextOfLatestToast())
        val days = (main.dart.value(stats, "read") as Map<*, *>)["days"] as List<*>
        // Showing the toast counts one reminder for the day.
        assertEquals(1L, (days.single() as Map<*, *>)["reminders"])
        // The tip was used up by the first show, so the same token now returns false.
        assertEquals(false, main.dart.value(stats, "showPlayerToast", call.arguments))
    }

    @Test
    fun onlyTimeWhileResumedAndFocusedCounts() {
        // Counted: 60 s, then 120 s unfocused skipped, 60 s, then 300 s paused skipped, 60 s — 180
        // s in all.
        open()
        player.play()
        advance(60_000)
        main.get().onWindowFocusChanged(false)
        advance(120_000)
        main.get().onWindowFocusChanged(true)
        advance(60_000)
        main.pause()
        advance(300_000)
        main.resume()
        advance(60_000)
        main.dart.value(drama, "close")
        // Three minutes count; the host moves its clock on a few frames while it resumes.
        assertTrue(todaysDramas().single()["millis"] as Long in 180_000L..181_000L)
        // 180 s is far below half an hour, so no reminder is sent.
        assertTrue(main.dart.received.isEmpty())
    }

    @Test
    fun aStretchAcrossMidnightIsSplitBetweenTheDays() {
        // Local midnight starting 2 January 2026, in the zone that noonZone set.
        val midnight = java.util.Calendar.getInstance().apply { set(2026, 0, 2, 0, 0, 0); set(java.util.Calendar.MILLISECOND, 0) }.timeInMillis
        // 30 minutes before midnight and 45 after must split into one slice per day.
        val slices = WatchStatistics.splitIntoSlices("7", "春日", 2, midnight - 30 * 60_000L, midnight + 45 * 60_000L)
        assertEquals(listOf("2026-01-01" to 30 * 60_000L, "2026-01-02" to 45 * 60_000L), slices.map { it.day to it.millis })
    }

    @Test
    fun aLockedEpisodeIsUnlockedByTheRewardAd() {
        open()
        val first = player
        // With ad code "code", reaching locked episode 5 shows the ad, verifies it and plays
        // episode 5.
        first.reachLocked(5)
        idleUntil { first.playing }
        assertEquals(listOf("show", "verify true"), first.adEvents)
        assertEquals(5, first.episode)

        // Reopening closes the first player, so its view is detached; with an empty ad code,
        // episode 6 only gets an error event, stays locked and shows a toast.
        open(adCodeId = "")
        assertNull(first.view.parent)
        player.reachLocked(6)
        idleUntil { true }
        assertEquals(listOf("error"), player.adEvents)
        assertFalse(player.playing || 6 in player.unlocked)
        assertEquals("广告暂不可用，请稍后重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openIsRefusedWithoutConsentOrWithABadDrama() {
        // A blank title and a negative id are each refused as invalid.
        assertEquals("drama_invalid", main.dart.errorOf(drama, "open", args(title = " ")))
        assertEquals("drama_invalid", main.dart.errorOf(drama, "open", args(id = "-3")))
        consent(false)
        // Once consent is withdrawn, even a valid drama is refused and no player is built.
        assertEquals("privacy_required", main.dart.errorOf(drama, "open", args()))
        assertNull(DramaPlayer.current)
    }
}
