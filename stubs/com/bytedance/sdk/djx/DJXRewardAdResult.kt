// Stand-in for the short-drama SDK's reward result, which the app hands back for a locked episode.
package com.bytedance.sdk.djx

class DJXRewardAdResult(val verified: Boolean)
