// Stand-in for the reward-ad SDK: it is ready, loads an ad for any slot and answers on the main thread
// through both the load and the cached callbacks; showing reports show, video complete, a valid reward
// and close, in that order, on the main thread. It has no ecpm.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot

object TTAdSdk {
    /**
     * Fixed at true in this stub, whereas the real SDK reports false until its initialisation has
     * finished.
     */
    fun isSdkReady() = true

    fun getAdManager() = TTAdManager()
}

class TTAdManager {
    fun createAdNative(context: Context) = TTAdNative()
}

enum class TTAdLoadType { LOAD }

class AdSlot private constructor() {
    class Builder {
        fun setCodeId(codeId: String) = this
        fun setAdLoadType(type: TTAdLoadType) = this
        fun setOrientation(orientation: Int) = this
        fun setUserID(userId: String) = this
        fun setMediationAdSlot(slot: MediationAdSlot) = this
        fun build() = AdSlot()
    }
}

class TTAdNative {
    interface RewardVideoAdListener {
        fun onError(code: Int, message: String?)
        fun onRewardVideoAdLoad(ad: TTRewardVideoAd?)
        fun onRewardVideoCached()
        fun onRewardVideoCached(ad: TTRewardVideoAd?)
    }

    /**
     * The slot is ignored and every load succeeds here. The real SDK fetches the ad over the
     * network and can answer through onError.
     */
    fun loadRewardVideoAd(slot: AdSlot, listener: RewardVideoAdListener) {
        val ad = TTRewardVideoAd()
        Handler(Looper.getMainLooper()).post {
            listener.onRewardVideoAdLoad(ad)
            listener.onRewardVideoCached(ad)
        }
    }
}

class TTRewardVideoAd {
    interface RewardAdInteractionListener {
        fun onAdShow()
        fun onAdVideoBarClick()
        fun onAdClose()
        fun onVideoComplete()
        fun onVideoError()
        fun onSkippedVideo()
        fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?)
        fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?)
    }

    class MediationManager {
        class Ecpm(val ecpm: String?)

        val showEcpm: Ecpm? = null

        fun destroy() = Unit
    }

    private var listener: RewardAdInteractionListener? = null
    val mediationManager: MediationManager? = MediationManager()

    fun setRewardAdInteractionListener(listener: RewardAdInteractionListener) {
        this.listener = listener
    }

    fun showRewardVideoAd(activity: Activity) {
        val listener = checkNotNull(listener)
        Handler(Looper.getMainLooper()).post {
            listener.onAdShow()
            listener.onVideoComplete()
            listener.onRewardArrived(true, 0, null)
            listener.onAdClose()
        }
    }
}
