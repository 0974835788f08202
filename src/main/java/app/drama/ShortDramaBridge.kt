/*
 * Serves the short-drama method channel and keeps one drama open at a time in opened. Every call
 * first checks the privacy consent. "open" validates the drama, closes any open player, loads the
 * resume point through the history store and then shows the player. "close" only tears the open
 * drama down. The host must forward onResume, onPause and onFocusChanged, because updateWatching
 * combines those flags with the player's playing state to decide whether time counts. dispose
 * should be the last call, since afterwards the channel no longer answers and async results are
 * dropped.
 */
package app.drama

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.djx.DramaPlayer
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.torlera.tianjuman.WatchHistoryStore
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

/**
 * Opens a drama in the SDK's player over the Flutter view at its saved episode and position. A
 * stretch of watching runs while the player plays and the activity is resumed and focused; when it
 * ends, the progress goes to the watch history and the time to the statistics, on runAsync's
 * executor, and a new half-hour bucket sends a reminder to Dart.
 */
class ShortDramaBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    /**
     * One shown drama with the values saved alongside its progress; epoch is taken from the resume
     * point and handed back to saveProgress unchanged.
     */
    private class Opened(
        val id: Long,
        val title: String,
        val cover: String,
        val epoch: String,
        val player: DramaPlayer,
    ) {
        /**
         * Elapsed-realtime start of the running watching stretch, or null when none runs;
         * elapsedRealtime is monotonic, so a wall-clock change cannot distort the duration.
         */
        var stretchStart: Long? = null
    }

    private val channel = MethodChannel(messenger, "com.torlera.tianjuman/short_drama")
    private val rewardAd = ShortDramaRewardAd(activity)
    /**
     * The lambda lets a held reminder toast only while some drama is open here.
     */
    private val tips = WatchTipController(activity) { opened != null }
    private var opened: Opened? = null
    private var resumed = false
    private var focused = false
    /**
     * Checked in async done callbacks, so a result that lands after dispose neither shows a player
     * nor sends a reminder.
     */
    private var disposed = false

    init {
        // Installs this bridge's tips as the shared toast handler; dispose clears it only while it
        // is still this instance.
        WatchStatisticsChannel.toastHandler = tips
        channel.setMethodCallHandler { call, result ->
            if (!PrivacyPolicy.isAccepted(activity)) {
                result.error("privacy_required", "请先阅读并同意应用隐私政策", null)
            } else {
                when (call.method) {
                    "open" -> open(call, result)
                    "close" -> {
                        closePlayer()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    private fun open(call: MethodCall, result: MethodChannel.Result) {
        // Ids arrive as strings; "abc", "0" and "-3" all become null and are refused with
        // drama_invalid.
        val id = call.argument<String>("id")?.toLongOrNull()?.takeIf { it > 0 }
        val title = call.argument<String>("title")?.trim().orEmpty()
        if (id == null || title.isEmpty()) {
            result.error("drama_invalid", "短剧信息无效", null)
            return
        }
        val cover = call.argument<String>("cover").orEmpty()
        val adCodeId = call.argument<String>("adCodeId").orEmpty()
        // The open drama's progress is queued before this drama's resume point is read.
        closePlayer()
        WatchHistoryStore(activity).runAsync(
            action = { store -> store.loadResume(id) },
            done = { outcome ->
                if (!disposed) {
                    // closePlayer runs again here because another open may have shown a drama
                    // while this load was pending, so the last load to finish is the drama that
                    // stays.
                    outcome.fold(
                        onSuccess = { resume ->
                            resume as WatchHistoryStore.Resume
                            closePlayer()
                            show(id, title, cover, adCodeId, resume)
                            result.success(mapOf("episode" to resume.episode, "position" to resume.position))
                        },
                        onFailure = { result.error("drama_open_failed", "短剧打开失败，请重试", null) },
                    )
                }
            },
        )
    }

    /**
     * Builds the player at the resume episode and position; play and pause events drive
     * updateWatching, and a locked episode asks rewardAd to load this drama's ad code with the
     * SDK's callback.
     */
    private fun show(id: Long, title: String, cover: String, adCodeId: String, resume: WatchHistoryStore.Resume) {
        val listener = object : DramaPlayer.Listener {
            override fun onPlay(episode: Int) = updateWatching()
            override fun onPause(episode: Int, position: Long) = updateWatching()
        }
        val unlock = IDJXDramaUnlockListener { _, callback -> rewardAd.load(adCodeId, callback) }
        val drama = Opened(id, title, cover, resume.epoch, DramaPlayer(activity, id, title, resume.episode, resume.position, listener, unlock))
        opened = drama
        // Adding the player view to the content area puts it over the Flutter view at full size;
        // closePlayer detaches it through its parent.
        activity.addContentView(
            drama.player.view,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }

    /**
     * A stretch starts the first time playing, resumed and focused all hold, and ends the first
     * time one fails; repeat calls in the same state do nothing. Example: play starts it, losing
     * focus ends it, and regaining focus starts a new one.
     */
    private fun updateWatching() {
        val drama = opened ?: return
        val watching = drama.player.playing && resumed && focused
        if (watching && drama.stretchStart == null) {
            drama.stretchStart = SystemClock.elapsedRealtime()
        } else if (!watching && drama.stretchStart != null) {
            endStretch(drama)
        }
    }

    private fun endStretch(drama: Opened) {
        val start = drama.stretchStart ?: return
        drama.stretchStart = null
        val duration = SystemClock.elapsedRealtime() - start
        // The stretch is taken to end at this wall-clock time and to start duration earlier, so
        // 23:30 to 00:45 splits into 30 and 45 minutes across the two days.
        val now = System.currentTimeMillis()
        // Episode and position are read here, before the async action, while the player still
        // exists.
        val episode = drama.player.episode
        val position = drama.player.position
        WatchHistoryStore(activity).runAsync(
            action = { store ->
                store.saveProgress(drama.id, drama.title, drama.cover, episode, position, now, drama.epoch)
                val slices = WatchStatistics.splitIntoSlices(drama.id.toString(), drama.title, episode, now - duration, now)
                WatchStatistics(activity).recordSlices(slices, now)
            },
            done = { outcome ->
                val reminder = outcome.getOrNull() as? WatchStatistics.Reminder
                if (!disposed && reminder != null && reminder.bucket > reminder.shown) {
                    // A fresh token per reminder lets showTotalTip accept only the latest held
                    // reminder; an older token gets false.
                    val token = UUID.randomUUID().toString()
                    val message = "今天已观看短剧 ${reminder.bucket * 30} 分钟，注意休息"
                    tips.hold(token, reminder.day, reminder.bucket, message)
                    WatchStatisticsChannel.sendReminder(token, message)
                }
            },
        )
    }

    private fun closePlayer() {
        val drama = opened ?: return
        // The stretch ends first, while the player still reports its episode and position.
        endStretch(drama)
        // Cleared before destroy, so any listener event fired during teardown returns early in
        // updateWatching.
        opened = null
        rewardAd.onPlayerDestroyed()
        drama.player.destroy()
        (drama.player.view.parent as? ViewGroup)?.removeView(drama.player.view)
    }

    /**
     * Resuming can start a stretch if the player is playing and the window is focused.
     */
    fun onResume() {
        resumed = true
        rewardAd.resume()
        updateWatching()
    }

    /**
     * Pausing ends any running stretch, so background time never counts.
     */
    fun onPause() {
        resumed = false
        rewardAd.pause()
        updateWatching()
    }

    /**
     * Losing window focus ends a stretch just as pausing does.
     */
    fun onFocusChanged(hasFocus: Boolean) {
        focused = hasFocus
        updateWatching()
    }

    /** The bridge starts no activity for a result, so no result is its own. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    /**
     * The player is closed while disposed is still false, so the final stretch is still queued for
     * saving.
     */
    fun dispose() {
        closePlayer()
        disposed = true
        channel.setMethodCallHandler(null)
        if (WatchStatisticsChannel.toastHandler === tips) WatchStatisticsChannel.toastHandler = null
    }
}
