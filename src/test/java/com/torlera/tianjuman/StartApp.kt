package com.torlera.tianjuman

import android.os.Looper
import com.umeng.commonsdk.UMConfigure
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start, with Robolectric as the host: `mvn -B -q test -Dtest=StartApp` (see README). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val keyStore = DeviceKeyStore()

    @Test
    fun start() {
        println("application: ${app.javaClass.simpleName} (Umeng told: ${UMConfigure.told})")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("activity: SplashActivity, showing drawable ${app.resources.getResourceEntryName(R.drawable.splash_image)}")
        // 1200 ms is past the splash delay, which StartTest places between 1000 and 1300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        val next = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        println("activity: ${main.get().javaClass.simpleName}, task title ${main.get().title}")
        main.dart.channels.sorted().forEach { println("channel: $it") }
        main.get().flutterEngine!!.plugins.added.forEach { println("plugin: ${it.javaClass.name}") }
    }
}
