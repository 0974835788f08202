/*
 * Checks the app-control channel through the started main activity. Analytics setup waits for
 * consent and adds its plugin only once. The channel reports the build number and its storage
 * folders. An update download leads first to the unknown-sources screen and then to the installer.
 * External links, app settings and moving to the background start the expected intents. Each test
 * calls the channel as Dart would and reads the results from Robolectric's shadows.
 */
package com.torlera.tianjuman

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.umeng.commonsdk.UMConfigure
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppControlTest {
    private val channel = "youxiang_mangabzly/app_control"
    private val main = startMain()
    private val activity get() = main.get()

    /**
     * Clears the recorded analytics calls after each test, so one test's entries never carry into
     * the next.
     */
    @After
    fun forgetUmeng() = UMConfigure.told.clear()

    @Test
    fun umengIsRefusedBeforeConsentAndRegistersItsPluginsOnceAfter() {
        // Before consent, the call is refused and nothing reaches the analytics SDK.
        assertEquals("privacy_not_agreed", main.dart.errorOf(channel, "prepareUmengAnalyticsInitialization"))
        assertTrue(UMConfigure.told.isEmpty())
        consent()
        main.dart.value(channel, "prepareUmengAnalyticsInitialization")
        main.dart.value(channel, "prepareUmengAnalyticsInitialization")
        assertEquals(1, activity.flutterEngine!!.plugins.added.count { it is q4.f_2 })
        assertTrue(UMConfigure.told.contains("policy true"))
    }

    @Test
    fun buildNumberAndStorageDirectories() {
        // The build number comes back as the string "206".
        assertEquals("206", main.dart.value(channel, "getAppBuildNumber"))
        for ((method, name) in listOf(
            "getDialogueExcerptDirectory" to "dialogue_excerpts",
            "getCountdownDirectory" to "countdown_events",
            "getQuickTodoDirectory" to "quick_todos",
        )) {
            // Each folder must lie under filesDir and exist as a directory once the call returns.
            val path = main.dart.value(channel, method) as String
            assertEquals(File(activity.filesDir, name).absolutePath, path)
            assertTrue(File(path).isDirectory)
        }
    }

    @Test
    fun downloadUpdateThenInstallPromptThroughTheFileProvider() {
        // A blank URL and an ftp URL both return false, so request 0 below is the https download.
        assertEquals(false, main.dart.value(channel, "downloadUpdatePackage", mapOf("url" to " ")))
        assertEquals(false, main.dart.value(channel, "downloadUpdatePackage", mapOf("url" to "ftp://example.com/a.apk")))
        assertEquals(true, main.dart.value(channel, "downloadUpdatePackage", mapOf("url" to "https://example.com/u.apk")))
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = shadowOf(manager).getRequest(0)
        val target = File(shadowOf(request).destination.path!!)
        assertEquals(activity.getExternalFilesDir("Download"), target.parentFile)
        // Gives the file content, so reading the installer's URI later returns "apk".
        target.writeText("apk")
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // Without install permission, the completion broadcast must open the unknown-sources
        // settings screen.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
        activity.sendBroadcast(complete)
        idleUntil { true }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Coming back from settings with the permission granted is expected to start the installer
        // on resume.
        main.pause().resume()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // Reading through the content resolver shows the installer's URI serves the downloaded
        // file.
        assertEquals("apk", activity.contentResolver.openInputStream(install.data!!)!!.reader().readText())

        // A failed download reported by the same broadcast shows the failure toast instead.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED)
        activity.sendBroadcast(complete)
        idleUntil { true }
        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun externalUrlSettingsAndBackground() {
        // An empty URL returns false and starts nothing.
        assertEquals(false, main.dart.value(channel, "openExternalUrl", mapOf("url" to "")))
        assertEquals(true, main.dart.value(channel, "openExternalUrl", mapOf("url" to "https://example.com")))
        assertEquals("https://example.com", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(true, main.dart.value(channel, "openAppSettings"))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // App settings open on this app's own package URI.
        assertEquals("package:com.torlera.tianjuman", settings.dataString)
        assertEquals(true, main.dart.value(channel, "moveTaskToBackground"))
        // A method the channel does not know must answer notImplemented.
        assertTrue(main.dart.await(channel, "unknown").notImplemented)
    }
}
