// Stand-in for the Umeng analytics service: it sends nothing and keeps, in order, what it was told.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    val told = mutableListOf<String>()

    fun preInit(context: Context, appKey: String, channel: String) {
        told += "preInit $channel"
    }

    fun submitPolicyGrantResult(context: Context, granted: Boolean) {
        told += "policy $granted"
    }

    fun setEncryptEnabled(enabled: Boolean) {
        told += "encrypt $enabled"
    }

    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String?) {
        told += "init $channel"
    }
}
