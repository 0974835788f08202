/*
 * Loads and shows a reward video through the ad SDK for a drama-unlock callback, then reports the
 * show, the reward result or an error back to that callback. load creates a single RewardSession,
 * arms a timeout and requests the ad. Loaded ads are posted to the main thread and shown only
 * while resume has set active. Listener events are re-posted through runIfActive, so they act only
 * on the current session of a live activity. grantReward and failSession both set done, so the
 * callback gets at most one of onRewardVerify or onError, and releaseSession clears the session,
 * cancels the timeout and destroys the ad.
 */
package app.drama

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.bytedance.sdk.djx.DJXRewardAdResult
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener.CustomAdCallback
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot

internal class ShortDramaRewardAd(private val activity: Activity) {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The one open request; while non-null, load refuses new requests, and every async callback
     * compares its own session against this reference.
     */
    private var session: RewardSession? = null
    /**
     * Set by resume and cleared by pause; showRewardVideo refuses to show while false, so an ad
     * that loads in the background waits for the next resume.
     */
    private var active = false

    fun resume() {
        active = true
        // Retries showing an ad that arrived while paused; listenerAttached stops a second show if
        // one already started.
        session?.let { showRewardVideo(it) }
    }

    fun pause() {
        active = false
    }

    fun onPlayerDestroyed() {
        val current = session ?: return
        failSession(current, "player_destroyed")
    }

    fun load(codeId: String, callback: CustomAdCallback) {
        // A second request while one is open, a blank code id or an SDK that is not ready gets
        // onError at once, and no session is created.
        if (session != null || codeId.isBlank() || !TTAdSdk.isSdkReady()) {
            Toast.makeText(activity, "广告暂不可用，请稍后重试", Toast.LENGTH_SHORT).show()
            callback.onError()
            return
        }

        val current = RewardSession(callback)
        session = current
        // Fails the session if the ad is neither loaded nor shown in time.
        current.timeoutTask = Runnable { failSession(current, "load_or_show_timeout") }
        // If neither onAdShow nor releaseSession cancels this within 30 seconds, the session fails
        // with a timeout.
        mainHandler.postDelayed(current.timeoutTask!!, TIMEOUT_MS)

        try {
            val slot = AdSlot.Builder()
                .setCodeId(codeId)
                .setAdLoadType(TTAdLoadType.LOAD)
                .setOrientation(1)
                .setUserID("short_drama_unlock")
                .setMediationAdSlot(
  MediationAdSlot.Builder()
                .setRewardName("短剧集数解锁")
                .setRewardAmount(1)
                .setMuted(false)
                            .build(),
                )
                .build()

            TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(
                slot,
                object : TTAdNative.RewardVideoAdListener {
                    override fun onError(code: Int, message: String?) {
                        runIfActive(current) { failSession(current, "load_error_$code") }
                    }

                    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                        // Both this and the cached callback can deliver an ad; postLoadedAd
                        // handles either one arriving first.
                        postLoadedAd(current, ad)
                    }

                    override fun onRewardVideoCached() {
                    }

                    override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                        postLoadedAd(current, ad)
                    }
                },
            )
        } catch (e: Exception) {
            failSession(current, "request_${e.javaClass.simpleName}")
        }
    }

    private fun postLoadedAd(current: RewardSession, ad: TTRewardVideoAd?) {
        mainHandler.post {
            if (session == current && !activity.isFinishing && !activity.isDestroyed) {
                // Keeps the first non-null ad, so a later delivery does not replace the one
                // already being shown.
                if (current.ad == null) current.ad = ad
                showRewardVideo(current)
            } else {
                // Stale session or finishing activity: release an ad the session does not hold.
                if (ad != current.ad) ad?.mediationManager?.destroy()
            }
        }
    }

    private fun showRewardVideo(current: RewardSession) {
        // The active check defers showing while paused, and the listenerAttached check makes
        // repeated deliveries or resumes a no-op.
        if (!active || current.listenerAttached || session != current) return
        val ad = current.ad ?: return
        // This is set before the show call, so a show that throws is not retried when resume runs
        // later.
        current.listenerAttached = true
        try {
            ad.setRewardAdInteractionListener(
                object : TTRewardVideoAd.RewardAdInteractionListener {
                    override fun onAdShow() {
                        runIfActive(current) {
                            if (!current.shown) {
                                current.shown = true
                                // Once the ad is visibly shown, the timeout is cancelled so a long
                                // video is not failed mid-play.
                                current.timeoutTask?.let { mainHandler.removeCallbacks(it) }
                                // If the mediation manager or value is missing, or reading it
                                // throws, an empty string is passed instead.
                                val ecpm = runCatching { ad.mediationManager?.showEcpm?.ecpm.orEmpty() }
                                    .getOrDefault("")
                                current.callback.onShow(ecpm)
                            }
                        }
                    }

                    override fun onAdVideoBarClick() = Unit

                    override fun onAdClose() {
                        runIfActive(current) {
                            try {
                                // Closing before any reward is reported gives an unverified
                                // result, and finally releases the session even if the callback
                                // throws.
                                if (!current.done) grantReward(current, verified = false)
                            } finally {
                                releaseSession(current)
                            }
                        }
                    }

                    override fun onVideoComplete() = Unit

                    override fun onVideoError() {
                        runIfActive(current) { failSession(current, "video_error") }
                    }

                    override fun onSkippedVideo() {
                        runIfActive(current) {
                            // Because grantReward sets done, a skip followed by
                            // onRewardArrived(true) still delivers only the unverified result.
                            if (!current.verified) grantReward(current, verified = false)
                        }
                    }

                    override fun onRewardArrived(
                        isRewardValid: Boolean,
                        rewardType: Int,
                        extraInfo: Bundle?,
                    ) {
                        runIfActive(current) {
                            // A reward that arrives before onAdShow has run is ignored.
                            if (current.shown) grantReward(current, verified = isRewardValid)
                        }
                    }

                    override fun onRewardVerify(
                        rewardVerify: Boolean,
                        rewardAmount: Int,
                        rewardName: String?,
                        errorCode: Int,
                        errorMsg: String?,
                    ) = Unit
                },
            )
            ad.showRewardVideoAd(activity)
        } catch (e: Exception) {
            failSession(current, "show_${e.javaClass.simpleName}")
        }
    }

    private fun grantReward(current: RewardSession, verified: Boolean) {
        // The identity check drops calls from a session that has already been released or
        // replaced.
        if (session !== current || current.done) return
        current.done = true
        current.verified = verified
        current.callback.onRewardVerify(DJXRewardAdResult(verified))
    }

    private fun failSession(current: RewardSession, reason: String) {
        if (session !== current) return
        Log.w(TAG, "custom reward failed=$reason")
        // The toast is skipped when the activity is finishing or destroyed, but the callback still
        // gets its error.
        if (!activity.isFinishing && !activity.isDestroyed) {
            Toast.makeText(activity, "广告暂不可用，请稍后重试", Toast.LENGTH_SHORT).show()
        }
        try {
            if (!current.done) {
                current.done = true
                current.callback.onError()
            }
        } finally {
            releaseSession(current)
        }
    }

    private fun releaseSession(current: RewardSession) {
        if (session !== current) return
        session = null
        current.timeoutTask?.let { mainHandler.removeCallbacks(it) }
        // The ad is destroyed on a later main-loop turn, after the listener event being handled
        // has returned.
        mainHandler.post {
            current.ad?.mediationManager?.destroy()
        }
    }

    private fun runIfActive(current: RewardSession, block: () -> Unit) {
        mainHandler.post {
            // The session and activity are checked when the block runs, not when it is posted, so
            // events queued before release are dropped.
            if (session === current && !activity.isFinishing && !activity.isDestroyed) block()
        }
    }

    /**
     * Holds the state of one request; the flags are read and written only on the main thread
     * through mainHandler posts.
     */
    private class RewardSession(val callback: CustomAdCallback) {
        var ad: TTRewardVideoAd? = null
        var listenerAttached = false
        var shown = false
        var done = false
        var verified = false
        var timeoutTask: Runnable? = null
    }

    companion object {
        private const val TAG = "ShortDramaRewardAd"
        private const val TIMEOUT_MS = 30_000L
    }
}
