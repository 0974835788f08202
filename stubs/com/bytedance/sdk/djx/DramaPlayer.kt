// Stand-in for the short-drama SDK's player: no video, only a placeholder view in one solid colour
// with the drama's title on it. It does nothing by itself; a run or a test acts as the viewer through
// play, pause and reachLocked, and the position moves with SystemClock while it plays.
package com.bytedance.sdk.djx

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.widget.TextView
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener

class DramaPlayer(
    context: Context,
    val dramaId: Long,
    title: String,
    episode: Int,
    position: Long,
    private val listener: Listener,
    private val unlockListener: IDJXDramaUnlockListener,
) {
    interface Listener {
        fun onPlay(episode: Int)
        fun onPause(episode: Int, position: Long)
    }

    val view = TextView(context).apply {
        text = title
        textSize = 24f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(0x20, 0x20, 0x40))
    }
    var episode = episode
        private set
    var playing = false
        private set
    private var base = position
    private var playingSince = 0L
    val position: Long get() = if (playing) base + SystemClock.elapsedRealtime() - playingSince else base

    val unlocked = mutableSetOf<Int>()
    /** What the app's reward ad told the unlock callback, in order. */
    val adEvents = mutableListOf<String>()

    init {
        current = this
    }

    /** The viewer plays an episode, from where it stands, or from its start if it is another. */
    fun play(episode: Int = this.episode) {
        if (playing) pause()
        if (episode != this.episode) base = 0L
        this.episode = episode
        playingSince = SystemClock.elapsedRealtime()
        playing = true
        listener.onPlay(episode)
    }

    fun pause() {
        if (!playing) return
        base = position
        playing = false
        listener.onPause(episode, base)
    }

    /** The viewer reaches a locked episode: the app's reward ad decides whether it plays. */
    fun reachLocked(episode: Int) {
        pause()
        unlockListener.onLockedEpisode(episode, object : IDJXDramaUnlockListener.CustomAdCallback {
            override fun onShow(ecpm: String) {
                adEvents += "show"
            }

            override fun onRewardVerify(result: DJXRewardAdResult) {
                adEvents += "verify ${result.verified}"
                if (result.verified) {
                    unlocked += episode
                    play(episode)
                }
            }

            override fun onError() {
                adEvents += "error"
            }
        })
    }

    fun destroy() {
        pause()
        if (current === this) current = null
    }

    companion object {
        /** The player on screen, for the viewer. */
        var current: DramaPlayer? = null
            private set
    }
}
