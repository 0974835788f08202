/*
 * Exposes watch history and favorites to Flutter over one method channel. Every call must pass two
 * gates: its method name has to be one of seven known names, and the privacy policy must be
 * accepted. Only then are the arguments handed to WatchHistoryStore.runAsync. History methods go
 * to that store and favorite methods go to a new FavoriteStore. The done callback turns success
 * into the reply, and turns failures into error codes, which callers compare against to decide
 * whether to re-read. After dispose, no replies are sent.
 */
package app.drama

import android.content.Context
import com.torlera.tianjuman.WatchHistoryStore
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class HistoryPlugin(
    context: Context,
    messenger: BinaryMessenger,
) {
    private val context = context.applicationContext
    private val channel = MethodChannel(
        messenger,
        "com.torlera.tianjuman/short_drama_history",
    )

    init {
        channel.setMethodCallHandler { call, result ->
            if (call.method !in setOf(
                    "read", "delete", "clear", "favoritesRead", "favoriteAdd", "favoriteDelete", "favoritesClear",
                )
            ) {
                // Any name outside the set gets notImplemented.
                result.notImplemented()
            } else if (!PrivacyPolicy.isAccepted(this.context)) {
                // The privacy check happens before any arguments are read or either store is
                // created.
                result.error("privacy_required", "请先阅读并同意应用隐私政策", null)
            } else {
                val id = call.argument<String>("id")
                val revision = call.argument<String>("revision")
                val entry = call.argument<Map<String, Any>>("entry")
                // A new FavoriteStore is built on each call. It holds no cached state, so every
                // operation reads the file again.
                val favoriteStore = FavoriteStore(this.context)
                // The action's return value or thrown error reaches done as a Result, which is
                // unwrapped with fold.
                WatchHistoryStore(this.context).runAsync(
                    action = { store ->
                        when (call.method) {
                            "read" -> store.getHistory()
                            "delete" -> store.delete(requireNotNull(id), requireNotNull(revision))
                            "clear" -> store.delete(null, requireNotNull(revision))
                            "favoritesRead" -> favoriteStore.getFavorites()
                            else ->
                                favoriteStore.updateFavorites(
                                    method = call.method,
                                    expectedRevision = requireNotNull(revision),
                                    entry = entry,
                                )
                        }
                    },
                    done = { outcome ->
                        if (!disposed) {
                            // Skipping the reply after dispose avoids answering on a channel whose
                            // handler has been removed.
                            outcome.fold(
                                onSuccess = result::success,
                                onFailure = { error ->
                                    val code = when (error.message) {
                                        "history_changed" -> "history_changed"
                                        "favorites_changed" -> "favorites_changed"
                                        else -> if (call.method.startsWith("favorite")) {
                                            "favorites_storage_failed"
                                        } else {
                                            "history_storage_failed"
                                        }
                                    }
                                    val message = when (error.message) {
                                        "history_changed" -> "观看记录已变化，请重新读取后再操作"
                                        "favorites_changed" -> "收藏已变化，请重新读取后再操作"
                                        else -> if (call.method.startsWith("favorite")) {
                                            "本机收藏操作失败，请重试"
                                        } else {
                                            "本机观看记录操作失败，请重试"
                                        }
                                    }
                                    result.error(code, message, null)
                                },
                            )
                        }
                    },
                )
            }
        }
    }

    /**
     * Written by dispose and read in the done callback.
     */
    private var disposed = false

    fun dispose() {
        disposed = true
        channel.setMethodCallHandler(null)
    }
}
