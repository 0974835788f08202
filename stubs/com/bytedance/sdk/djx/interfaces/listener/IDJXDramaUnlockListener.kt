// Stand-in for the short-drama SDK's unlock listener: the player calls it when the viewer reaches a
// locked episode, and the app answers through the callback with its own reward ad.
package com.bytedance.sdk.djx.interfaces.listener

import com.bytedance.sdk.djx.DJXRewardAdResult

fun interface IDJXDramaUnlockListener {
    interface CustomAdCallback {
        fun onShow(ecpm: String)
        fun onRewardVerify(result: DJXRewardAdResult)
        fun onError()
    }

    fun onLockedEpisode(episode: Int, callback: CustomAdCallback)
}
