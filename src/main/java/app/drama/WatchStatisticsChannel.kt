/*
 * Serves watch statistics to Flutter over a method channel, but only after the privacy policy has
 * been accepted. Native code can push reminders back through the most recently created instance.
 * Statistics are read through WatchHistoryStore.runAsync, and the call is answered when that
 * finishes unless the channel was disposed in the meantime.
 */
package app.drama

import android.content.Context
import com.torlera.tianjuman.WatchHistoryStore
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class WatchStatisticsChannel(
    context: Context,
    messenger: BinaryMessenger,
) {
    private val app = context.applicationContext
    private val channel = MethodChannel(messenger, CHANNEL)
    private var disposed = false

    init {
        // The newest instance replaces any earlier one as the target of sendReminder.
        instance = this
        channel.setMethodCallHandler { call, result -> handleCall(call, result) }
    }

    companion object {
        private const val CHANNEL = "com.torlera.tianjuman/watch_statistics"
        private var instance: WatchStatisticsChannel? = null
        /**
         * Assigned from outside this class; while it is null, showPlayerToast answers false.
         */
        var toastHandler: WatchTipController? = null

        /**
         * Does nothing when no instance is registered.
         */
        fun sendReminder(token: String, message: String) {
            instance?.channel?.invokeMethod(
                "remind",
                mapOf("token" to token, "message" to message),
            )
        }
    }

    private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        if (!PrivacyPolicy.isAccepted(app)) {
            result.error("privacy_required", "请先阅读并同意应用隐私政策", null)
            return
        }
        when (call.method) {
            "read" -> WatchHistoryStore(app).runAsync(
                action = { loadStatistics(it) },
                done = { onStatisticsResult(result, it) },
            )
            "showPlayerToast" -> {
                // A missing token is passed on as null.
                result.success(toastHandler?.showTotalTip(call.argument<String>("token")) ?: false)
            }
            else -> result.notImplemented()
        }
    }

    private fun loadStatistics(store: WatchHistoryStore): Map<String, Any?> =
        WatchStatistics(app).statisticsMap()

    private fun onStatisticsResult(
        result: MethodChannel.Result,
        outcome: Result<Any?>,
    ) {
        // The channel may already be disposed when the background read completes.
        if (disposed) return
        // Every failure maps to one error code; otherwise the value, which may be null, is
        // returned.
        outcome.exceptionOrNull()?.let {
            result.error("statistics_storage_failed", "本机观看统计读取失败，请重试", null)
        } ?: result.success(outcome.getOrNull())
    }

    fun dispose() {
        disposed = true
        // The identity check keeps a newer instance registered when an older one is disposed.
        if (instance === this) instance = null
        channel.setMethodCallHandler(null)
    }
}
