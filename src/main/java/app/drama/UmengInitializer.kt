/*
 * Sets up the UMConfigure SDK in order. preInit runs once, the policy grant is submitted on every
 * call, and full init with encryption runs once. @Synchronized keeps concurrent callers from
 * repeating the one-time steps.
 */
package app.drama

import android.content.Context
import com.umeng.commonsdk.UMConfigure

object UmengInitializer {
    private var preInitDone = false
    private var initDone = false

    @Synchronized
    fun init(context: Context) {
        val applicationContext = context.applicationContext
        if (!preInitDone) {
            UMConfigure.preInit(applicationContext, "YOUR_UMENG_APPKEY", "channel19002")
            preInitDone = true
        }

        // Sits outside both flags, so every call reports consent again.
        UMConfigure.submitPolicyGrantResult(applicationContext, true)

        if (initDone) return
        UMConfigure.setEncryptEnabled(true)
        UMConfigure.init(applicationContext, "YOUR_UMENG_APPKEY", "channel19002", UMConfigure.DEVICE_TYPE_PHONE, null)
        initDone = true
    }
}
