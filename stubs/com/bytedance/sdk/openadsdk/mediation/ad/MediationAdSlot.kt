// Stand-in for the reward-ad SDK's mediation slot: it only carries the reward's settings.
package com.bytedance.sdk.openadsdk.mediation.ad

class MediationAdSlot private constructor() {
    class Builder {
        fun setRewardName(name: String) = this
        fun setRewardAmount(amount: Int) = this
        fun setMuted(muted: Boolean) = this
        fun build() = MediationAdSlot()
    }
}
