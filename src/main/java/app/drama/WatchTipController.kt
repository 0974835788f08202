package app.drama

import android.app.Activity
import android.widget.Toast
import com.torlera.tianjuman.WatchHistoryStore

/**
 * Holds the latest watch-time reminder until Dart asks to show it by its token. Only the held token,
 * while the player is open, shows the toast and counts the reminder for its day.
 */
class WatchTipController(
    private val activity: Activity,
    private val isPlayerOpen: () -> Boolean,
) {
    private class Tip(val token: String, val day: String, val bucket: Long, val message: String)

    private var tip: Tip? = null

    fun hold(token: String, day: String, bucket: Long, message: String) {
        tip = Tip(token, day, bucket, message)
    }

    fun showTotalTip(token: String?): Boolean {
        val current = tip?.takeIf { it.token == token && isPlayerOpen() } ?: return false
        tip = null
        Toast.makeText(activity, current.message, Toast.LENGTH_LONG).show()
        WatchHistoryStore(activity).runAsync(
            action = { WatchStatistics(activity).markReminded(current.day, current.bucket) },
            done = {},
        )
        return true
    }
}
