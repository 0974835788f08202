/*
 * Checks the launch path: the splash shows its image, starts MainActivity with the incoming extras
 * once its delay has passed, and finishes. MainActivity then registers its channels. The file also
 * checks that Umeng hears the policy grant only once consent is stored.
 */
package com.torlera.tianjuman

import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import com.umeng.commonsdk.UMConfigure
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashShowsItsImageThenStartsMainActivityWithTheExtras() {
        val splash = Robolectric.buildActivity(
            SplashActivity::class.java,
            Intent(app, SplashActivity::class.java).putExtra("from", "push"),
        ).setup().get()
        val image = splash.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertEquals(R.drawable.splash_image, shadowOf((image as ImageView).drawable).createdFromResId)
        // Nothing has started at 1000 ms but something has by 1300 ms, which pins the splash delay
        // to that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The extra given to the splash reaches MainActivity, so the splash must forward its
        // intent's extras.
        assertEquals("push", next.getStringExtra("from"))
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        assertEquals("甜橘漫", main.get().title)
        assertTrue(main.dart.channels.containsAll(listOf(
            "youxiang_mangabzly/app_control", "com.torlera.tianjuman/short_drama",
            "com.torlera.tianjuman/short_drama_history", "com.torlera.tianjuman/watch_statistics",
            "youxiang_mangabzly/password_tools", "youxiang_mangabzly/mood_records",
            "youxiang_mangabzly/random_answers", "youxiang_mangabzly/image_color_picker",
            "youxiang_mangabzly/flashlight", "youxiang_mangabzly/flashlight_events",
        )))
    }

    @Test
    fun umengStartsWithTheApplicationOnlyAfterConsent() {
        // The application was created at test start without consent, and that run told Umeng
        // nothing.
        assertTrue(UMConfigure.told.isEmpty())
        consent()
        (app as MainApplication).onCreate()
        assertTrue(UMConfigure.told.toString(), UMConfigure.told.contains("policy true"))
        // told lives in a singleton object, so it is emptied for later tests that expect it to
        // start empty.
        UMConfigure.told.clear()
    }
}
