package com.torlera.tianjuman

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import device.AndroidKeyStoreProvider
import io.flutter.embedding.engine.dart.DartMessenger
import java.security.Security
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val app: Context get() = RuntimeEnvironment.getApplication()

fun consent(agreed: Boolean = true) {
    app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        .putBoolean("flutter.privacy_consent_agreed", agreed).commit()
}

/** Runs the main looper at least once and until the condition holds; background threads go on by themselves. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    do {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    } while (!condition())
}

/** Calls a channel's method in Dart's place and waits for the reply. */
fun DartMessenger.await(channel: String, method: String, arguments: Any? = null): DartMessenger.Reply =
    call(channel, method, arguments).also { reply -> idleUntil { reply.done } }

fun DartMessenger.value(channel: String, method: String, arguments: Any? = null): Any? =
    await(channel, method, arguments).also { assertTrue("${it.errorCode} ${it.errorMessage}", it.errorCode == null) }.value

fun DartMessenger.errorOf(channel: String, method: String, arguments: Any? = null): String? =
    await(channel, method, arguments).errorCode

/** MainActivity as Android starts it: created, resumed and focused. */
fun startMain(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { it.windowFocusChanged(true) }

val ActivityController<MainActivity>.dart: DartMessenger get() = get().flutterEngine!!.dartExecutor.binaryMessenger

/** The device's keystore, installed for a test and removed after, as a device would have it. */
class DeviceKeyStore : ExternalResource() {
    override fun before() {
        Security.addProvider(AndroidKeyStoreProvider())
    }

    override fun after() {
        Security.removeProvider("AndroidKeyStore")
    }
}

/** Sets a fixed-offset zone where it is about noon now, so that no stretch of a test crosses midnight. */
fun noonZone() {
    val hour = java.time.Instant.now().atZone(java.time.ZoneOffset.UTC).hour
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(12 - hour)))
}

fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
