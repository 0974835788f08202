/*
 * Hosts the Flutter UI and connects native helpers to its engine. When the engine is configured,
 * it adds the always-on plugins, creates helper objects bound to the engine's binary messenger,
 * and installs an app_control method channel. Plugins that depend on consent are added only once
 * Flutter's stored privacy flag is true, either at configuration or when Dart requests analytics
 * setup. The channel can also start an APK download through DownloadManager; a receiver waits for
 * that download to finish and opens the installer, going through the unknown-sources settings
 * screen when needed and retrying in onResume. Lifecycle callbacks are forwarded to the bridge,
 * picker and flashlight helpers, and the resumed flag lets helpers created after onResume start
 * right away.
 */
package com.torlera.tianjuman

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import app.drama.ColorPicker
import app.drama.HistoryPlugin
import app.drama.FlashlightController
import app.drama.MoodRecordStore
import app.drama.PasswordVault
import app.drama.RandomAnswerStore
import app.drama.ShortDramaBridge
import app.drama.UmengInitializer
import app.drama.WatchStatisticsChannel
import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import f6.i0_2
import g6.bb
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import l5.d0_2
import q4.f_2

class MainActivity : FlutterActivity() {
    /**
     * Engine-bound helpers are kept so they can be disposed on cleanup or replacement and can
     * receive lifecycle callbacks; each is null while no engine holds it.
     */
    private var colorPicker: ColorPicker? = null
    private var historyPlugin: HistoryPlugin? = null
    private var statisticsChannel: WatchStatisticsChannel? = null
    private var dramaBridge: ShortDramaBridge? = null
    private var flashlight: FlashlightController? = null
    /**
     * Makes registerExtraPlugins run at most once per activity instance, even when consent is seen
     * both at configuration and through the channel.
     */
    private var pluginsRegistered = false
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * -1L means nothing is enqueued; the receiver ignores completion broadcasts for any other id,
     * so only the most recently enqueued download can trigger an install.
     */
    private var downloadId: Long = -1L
    /**
     * The file of the latest download; installApk reads this field when the broadcast arrives, so
     * a newer download replaces the file that will be installed.
     */
    private var pendingApkFile: File? = null
    /**
     * Set when the install is deferred to the unknown-sources settings screen; onResume uses it
     * once.
     */
    private var installAfterPermission = false
    /**
     * True only between onResume and onPause, so a helper created in configureFlutterEngine after
     * the activity resumed is started immediately instead of missing that callback.
     */
    private var resumed = false

    /**
     * Each helper's field is cleared after dispose, so onDestroy and later lifecycle callbacks
     * skip objects that are already released.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        dramaBridge?.dispose()
        historyPlugin?.dispose(); historyPlugin = null
        statisticsChannel?.dispose(); statisticsChannel = null
        dramaBridge = null
        colorPicker?.dispose(); colorPicker = null
        flashlight?.dispose()
        flashlight = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate because scheduleTitleRefresh posts to window.decorView.
        scheduleTitleRefresh()
    }

    /**
     * Each previous helper is disposed before its replacement, so a reconfigured engine does not
     * keep stale channel handlers; core plugins are added first, before consent is checked.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        registerCorePlugins(flutterEngine)
        dramaBridge?.dispose()
        // If the engine arrives after onResume, the bridge would never get that call, so resumed
        // is checked here.
        dramaBridge = ShortDramaBridge(this, flutterEngine.dartExecutor.binaryMessenger).also { bridge ->
            if (resumed) bridge.onResume()
        }
        historyPlugin?.dispose()
        historyPlugin = HistoryPlugin(this, flutterEngine.dartExecutor.binaryMessenger)
        statisticsChannel?.dispose()
        statisticsChannel = WatchStatisticsChannel(this, flutterEngine.dartExecutor.binaryMessenger)
        // These three objects are not stored, so this activity never disposes them or sends them
        // lifecycle calls.
        PasswordVault(this).registerChannel(flutterEngine.dartExecutor.binaryMessenger)
        MoodRecordStore(this, flutterEngine.dartExecutor.binaryMessenger)
        RandomAnswerStore(this, flutterEngine.dartExecutor.binaryMessenger)
        colorPicker?.dispose()
        colorPicker = ColorPicker(this, flutterEngine.dartExecutor.binaryMessenger)
        // Started at once when already resumed, which matches what onResume does.
        flashlight = FlashlightController(this, flutterEngine.dartExecutor.binaryMessenger).also { controller ->
            if (resumed) controller.start()
        }
        // 隐私未确认前不加载 Umeng。
        if (isPrivacyAgreed()) registerExtraPlugins(flutterEngine)
        scheduleTitleRefresh()

        // Every branch answers the result exactly once; unknown method names get notImplemented.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "youxiang_mangabzly/app_control",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "prepareUmengAnalyticsInitialization" -> {
                    // Consent is re-read from preferences on each call, so Dart must save the flag
                    // first; without it the call returns an error and registers nothing.
                    if (!isPrivacyAgreed()) {
                        result.error(
                            "privacy_not_agreed",
                            "Privacy consent is required before initializing Umeng.",
                            null,
                        )
                        return@setMethodCallHandler
                    }
                    // Plugins are added before Umeng init; if they were already added at
                    // configuration, this call does nothing.
                    registerExtraPlugins(flutterEngine)
                    UmengInitializer.init(this)
                    result.success(null)
                }

                "getAppBuildNumber" -> result.success("206")
                "downloadUpdatePackage" -> {
                    // A missing or blank url gives false rather than an error; for example "  "
                    // trims to empty.
                    val url = call.argument<String>("url")?.trim().orEmpty()
                    if (url.isEmpty()) {
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    try {
                        // false means a non-http(s) URL or no external storage; any exception
                        // thrown while enqueuing is returned as download_update_failed with its
                        // message.
                        result.success(startDownload(url))
                    } catch (e: Exception) {
                        result.error("download_update_failed", e.message, null)
                    }
                }

                "openExternalUrl" -> {
                    val url = call.argument<String>("url")?.trim().orEmpty()
                    if (url.isEmpty()) {
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    try {
                        // If no app can handle the URI, startActivity throws and Dart receives
                        // false.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }

                "openAppSettings" -> {
                    try {
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName"),
                            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
                        )
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }

                "getDialogueExcerptDirectory",
                "getCountdownDirectory",
                "getQuickTodoDirectory" -> {
                    try {
                        // The three methods share this branch and differ only in folder name; for
                        // example, getCountdownDirectory resolves to filesDir/countdown_events in
                        // internal storage.
                        val storageName = when (call.method) {
                            "getDialogueExcerptDirectory" -> "dialogue_excerpts"
                            "getCountdownDirectory" -> "countdown_events"
                            else -> "quick_todos"
                        }
                        val directory = File(filesDir, storageName)
                        // An existing directory is accepted; otherwise mkdirs must succeed. A
                        // plain file at that path fails both checks and returns the error.
                        if (!directory.isDirectory && !directory.mkdirs()) {
                            result.error("excerpt_storage_unavailable", "本机存储暂不可用", null)
                        } else {
                            result.success(directory.absolutePath)
                        }
                    } catch (e: Exception) {
                        result.error("excerpt_storage_unavailable", "本机存储暂不可用", null)
                    }
                }

                "moveTaskToBackground" -> {
                    // A finishing or destroyed activity is not moved and reports false.
                    if (isFinishing || isDestroyed) {
                        result.success(false)
                    } else {
                        try {
                            // moveTaskToBack returns whether the task moved; the activity keeps
                            // running, so Flutter state is preserved.
                            result.success(moveTaskToBack(true))
                        } catch (e: Exception) {
                            result.error("move_task_failed", "返回桌面失败，请重试", null)
                        }
                    }
                }

                else -> result.notImplemented()
            }
        }
    }

    /**
     * The title is applied now, after the next frame, and again at 500 ms and 1500 ms, so the
     * label is reapplied if it changes during startup; repeating the call has no side effects.
     */
    private fun scheduleTitleRefresh() {
        applyTaskTitle()
        window.decorView.post { applyTaskTitle() }
        window.decorView.postDelayed({ applyTaskTitle() }, 500)
        window.decorView.postDelayed({ applyTaskTitle() }, 1500)
    }

    private fun applyTaskTitle() {
        // Falls back to the literal name when the resource is blank.
        val label = getString(R.string.appName).trim().ifEmpty { "甜橘漫" }
        title = label
        // Uses the label-only TaskDescription constructor, which newer API levels mark as
        // deprecated.
        @Suppress("DEPRECATION")
        setTaskDescription(ActivityManager.TaskDescription(label))
    }

    private fun registerPlugin(flutterEngine: FlutterEngine, plugin: FlutterPlugin) {
        // Errors from adding a plugin are swallowed, so one failing plugin does not stop the
        // remaining registrations or engine setup.
        try { flutterEngine.plugins.add(plugin) } catch (_: Exception) {}
    }

    private fun registerCorePlugins(flutterEngine: FlutterEngine) {
        registerPlugin(flutterEngine, JniPlugin())
        registerPlugin(flutterEngine, JniFlutterPlugin())
        registerPlugin(flutterEngine, i0_2())
        registerPlugin(flutterEngine, d0_2())
        registerPlugin(flutterEngine, bb())
    }

    private fun registerExtraPlugins(flutterEngine: FlutterEngine) {
        // pluginsRegistered is set after the adds, and registerPlugin swallows errors, so the flag
        // becomes true even if an add failed.
        if (pluginsRegistered) return
        registerPlugin(flutterEngine, f_2())
        registerPlugin(flutterEngine, x4.a_2())
        registerPlugin(flutterEngine, y4.a_2())
        registerPlugin(flutterEngine, UmengCommonSdkPlugin())
        pluginsRegistered = true
    }

    /**
     * This is the preferences file used by Flutter's shared_preferences, which stores Dart keys
     * with the "flutter." prefix; a missing key counts as not agreed.
     */
    private fun isPrivacyAgreed(): Boolean = getSharedPreferences(
        "FlutterSharedPreferences",
        MODE_PRIVATE,
    ).getBoolean("flutter.privacy_consent_agreed", false)

    /**
     * Downloads into the app-specific external Downloads folder with a timestamped name, so every
     * call gets a new file; for example, 123 ms gives jth_tianjuman_update_123.apk.
     */
    private fun startDownload(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        // A relative URI has a null scheme and returns false; the scheme is lowercased, so "HTTPS"
        // is accepted.
        if (scheme != "http" && scheme != "https") return false
        // getExternalFilesDir returns null when shared storage is unavailable.
        val directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return false
        if (!directory.exists()) directory.mkdirs()
        val file = File(directory, "jth_tianjuman_update_${System.currentTimeMillis()}.apk")
        // Assigned before enqueue so the receiver always sees the file of this download.
        pendingApkFile = file
        val request = DownloadManager.Request(uri)
            .setTitle("正在下载更新包")
            .setDescription("下载完成后将打开安装界面")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            .setDestinationUri(Uri.fromFile(file))
            .setAllowedOverMetered(true).setAllowedOverRoaming(true)
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Replacing downloadId means any earlier download still in progress no longer matches the
        // receiver.
        downloadId = manager.enqueue(request)
        // Registered only on the first download; later downloads reuse the same receiver.
        registerDownloadReceiver()
        Toast.makeText(this, "更新包已开始下载", Toast.LENGTH_SHORT).show()
        return true
    }

    private fun registerDownloadReceiver() {
        if (downloadReceiver != null) return
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // Broadcasts for other downloads, including earlier ones from this app, are
                // ignored.
                if (id != downloadId) return
                if (querySuccessStatus(id)) installApk() else Toast.makeText(
                    context,
                    "更新包下载失败，请稍后重试",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // API 33 and above take an explicit export flag; the completion broadcast comes from the
        // system DownloadManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(downloadReceiver, filter)
        }
    }

    /**
     * Returns true only if a row exists and its status equals STATUS_SUCCESSFUL; a missing row or
     * column returns false, which the receiver reports as a failed download. The use block closes
     * the cursor.
     */
    private fun querySuccessStatus(id: Long): Boolean {
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
            if (!cursor.moveToFirst()) return false
            val column = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            return column >= 0 &&
                cursor.getInt(column) == DownloadManager.STATUS_SUCCESSFUL
        }
    }

    private fun installApk() {
        // pendingApkFile is set only by startDownload; if it is null, nothing happens.
        val file = pendingApkFile ?: return
        if (!file.exists()) {
            Toast.makeText(this, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }
        // From Android O, installing needs per-app unknown-source permission; without it, the
        // settings page opens and the flag makes onResume retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !packageManager.canRequestPackageInstalls()
        ) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName"),
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }.also {
                Toast.makeText(this, "请允许安装未知来源应用后继续更新", Toast.LENGTH_LONG)
                    .show()
                installAfterPermission = true
                startActivity(it)
            }
            return
        }
        // The authority must match a provider in the manifest that exposes this folder; otherwise
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            this,
            "com.torlera.tianjuman.update.fileprovider",
            file,
        )
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.also(::startActivity)
    }

    override fun onPause() {
        // Cleared first so a helper created during pause does not start; the flashlight gets
        // scheduleStop rather than an immediate stop.
        resumed = false
        dramaBridge?.onPause()
        flashlight?.scheduleStop()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        dramaBridge?.onResume()
        flashlight?.start()
        scheduleTitleRefresh()
        // Used only on the first resume after the settings screen; if permission is still missing,
        // later resumes do not retry.
        if (installAfterPermission) {
            installAfterPermission = false
            if (packageManager.canRequestPackageInstalls()) installApk()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        dramaBridge?.onFocusChanged(hasFocus)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The first helper that claims the request code consumes the result; the bridge is asked
        // before the picker, and anything unclaimed goes to super.
        if (dramaBridge?.onActivityResult(requestCode, resultCode, data) == true) return
        if (colorPicker?.onActivityResult(requestCode, resultCode, data) == true) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // These two are disposed here as well as in cleanUpFlutterEngine; clearing the fields
        // after dispose means the second call skips them.
        colorPicker?.dispose(); colorPicker = null
        flashlight?.dispose(); flashlight = null
        downloadReceiver?.let {
            try {
                // Errors while unregistering are ignored, for example if the receiver is no longer
                // registered.
                unregisterReceiver(it)
            } catch (_: Throwable) {
            }
        }
        downloadReceiver = null
        super.onDestroy()
    }

}
