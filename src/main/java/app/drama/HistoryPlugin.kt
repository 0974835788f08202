package app.drama

import a6.b_2
import a6.j_2
import android.content.Context
import com.torlera.tianjuman.WatchHistoryStore

class HistoryPlugin(
    context: Context,
    messenger: b_2,
) {
    private val context = context.applicationContext
    private val channel = j_2(
        messenger,
        "com.torlera.tianjuman/short_drama_history",
    )

    init {
        channel.e { call, result ->
            if (call.a !in setOf(
                    "read", "delete", "clear", "favoritesRead", "favoriteAdd", "favoriteDelete", "favoritesClear",
                )
            ) {
                result.c()
            } else if (!PrivacyPolicy.isAccepted(this.context)) {
                result.b("privacy_required", "请先阅读并同意应用隐私政策", null)
            } else {
                val id = call.a<String>("id")
                val revision = call.a<String>("revision")
                val entry = call.a<Map<String, Any>>("entry")
                val favoriteStore = FavoriteStore(this.context)
                WatchHistoryStore(this.context).runAsync(
                    task = { store ->
                        when (call.a) {
                            "read" -> store.getHistory()
                            "delete" -> store.delete(requireNotNull(id), requireNotNull(revision))
                            "clear" -> store.delete(null, requireNotNull(revision))
                            "favoritesRead" -> favoriteStore.getFavorites()
                            else ->
                                favoriteStore.updateFavorites(
                                    method = call.a,
                                    expectedRevision = requireNotNull(revision),
                                    entry = entry,
                                )
                        }
                    },
                    callback = { outcome ->
                        if (!disposed) {
                            outcome.fold(
                                onSuccess = result::a,
                                onFailure = { error ->
                                    val code = when (error.message) {
                                        "history_changed" -> "history_changed"
                                        "favorites_changed" -> "favorites_changed"
                                        else -> if (call.a.startsWith("favorite")) {
                                            "favorites_storage_failed"
                                        } else {
                                            "history_storage_failed"
                                        }
                                    }
                                    val message = when (error.message) {
                                        "history_changed" -> "观看记录已变化，请重新读取后再操作"
                                        "favorites_changed" -> "收藏已变化，请重新读取后再操作"
                                        else -> if (call.a.startsWith("favorite")) {
                                            "本机收藏操作失败，请重试"
                                        } else {
                                            "本机观看记录操作失败，请重试"
                                        }
                                    }
                                    result.b(code, message, null)
                                },
                            )
                        }
                    },
                )
            }
        }
    }

    private var disposed = false

    fun dispose() {
        disposed = true
        channel.e(null)
    }
}
