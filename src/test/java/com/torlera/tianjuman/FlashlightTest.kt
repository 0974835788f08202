/*
 * Tests the flashlight channel against DeviceCamera, a CameraManager shadow that keeps the torch
 * state in companion fields. It reports the current state when a callback registers and delivers
 * changes on each callback's handler after confirmAfter ms. Each test adds one back camera, starts
 * the main activity, listens on the events channel and makes calls tagged with a session. settle
 * idles the jth-flashlight thread so that work due there runs. Because the companion state
 * outlives each test, forgetTheTorch resets it before every one.
 */
package com.torlera.tianjuman

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager

/** The camera as a device has it: the torch state on register, and callbacks on the callback's handler. */
@Implements(CameraManager::class)
class DeviceCamera : ShadowCameraManager() {
    /**
     * Stores the handler, then posts the current state of each camera, as a device does on
     * registration.
     */
    @Implementation
    override fun registerTorchCallback(callback: CameraManager.TorchCallback, handler: Handler?) {
        callbacks[callback] = handler!!
        torch.forEach { (id, on) -> handler.post { callback.onTorchModeChanged(id, on) } }
    }

    @Implementation
    override fun unregisterTorchCallback(callback: CameraManager.TorchCallback) {
        callbacks.remove(callback)
    }

    /**
     * Routes to change, so an app switch is recorded and reported just like an outside one.
     */
    @Implementation
    override fun setTorchMode(cameraId: String, enabled: Boolean) = change(cameraId, enabled)

    /**
     * Stores the level; if the torch is already on, it reports the strength change, and change
     * then does nothing because the state is unchanged.
     */
    @Implementation(minSdk = 33)
    fun turnOnTorchWithStrengthLevel(cameraId: String, level: Int) {
        strength = level
        if (torch[cameraId] == true) callbacks.forEach { (c, h) -> h.post { c.onTorchStrengthLevelChanged(cameraId, level) } }
        change(cameraId, true)
    }

    companion object {
        /**
         * Torch state per camera id.
         */
        val torch = mutableMapOf<String, Boolean>()
        /**
         * Uptime and new state for each real switch, from which phases measures the intervals.
         */
        val changes = mutableListOf<Pair<Long, Boolean>>()
        val callbacks = mutableMapOf<CameraManager.TorchCallback, Handler>()
        var strength = 0
        /**
         * Delay before callbacks hear of a switch, to model late confirmation.
         */
        var confirmAfter = 0L

        /** The torch switches, by this app or another one. */
        fun change(id: String, on: Boolean) {
            // Setting the state it already has records nothing and notifies no one.
            if (torch[id] == on) return
            torch[id] = on
            changes += SystemClock.uptimeMillis() to on
            callbacks.forEach { (c, h) -> h.postDelayed({ c.onTorchModeChanged(id, on) }, confirmAfter) }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceCamera::class])
class FlashlightTest {
    private val channel = "youxiang_mangabzly/flashlight"
    private lateinit var main: org.robolectric.android.controller.ActivityController<MainActivity>
    private lateinit var events: List<Any?>

    /**
     * One back camera "0" with the given flash availability and maximum strength, its torch off.
     */
    private fun addCamera(flash: Boolean, maxLevel: Int = 1) {
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(camera)
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL, maxLevel)
        shadow.set(CameraCharacteristics.FLASH_INFO_STRENGTH_DEFAULT_LEVEL, 1)
        // runCatching lets the first call go through when there is no camera "0" to remove yet.
        Shadow.extract<DeviceCamera>(app.getSystemService(Context.CAMERA_SERVICE)).apply { runCatching { removeCamera("0") }; addCamera("0", camera) }
        DeviceCamera.torch["0"] = false
    }

    /** Lets the controller's own thread finish what is due. */
    private fun settle() = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>()
        .filter { it.name == "jth-flashlight" && it.isAlive }
        .forEach { org.robolectric.Shadows.shadowOf(it.looper).idle() }

    /**
     * The first idle waits for the reply; the second gives one more pass, so events that follow
     * also arrive.
     */
    private fun call(method: String, value: Any? = null, session: String = "s1") {
        reply = main.dart.call(channel, method, mapOf("session" to session, "value" to value))
        idleUntil { settle(); reply.done }
        idleUntil { settle(); true }
    }

    private lateinit var reply: io.flutter.embedding.engine.dart.DartMessenger.Reply
    private val state get() = reply.value as Map<*, *>
    private val last get() = events.last() as Map<*, *>

    private fun open(flash: Boolean = true, maxLevel: Int = 1) {
        addCamera(flash, maxLevel)
        main = startMain()
        events = main.dart.listen("youxiang_mangabzly/flashlight_events")
        call("open")
        // Waits for an event reporting the torch available, or for any event when there is no
        // flash.
        idleUntil { settle(); events.isNotEmpty() && (last["available"] == true || !flash) }
    }

    @Before
    fun forgetTheTorch() {
        // Clears the shared shadow state, since the companion fields would otherwise carry over
        // from the last test.
        DeviceCamera.torch.clear(); DeviceCamera.changes.clear(); DeviceCamera.callbacks.clear(); DeviceCamera.confirmAfter = 0
    }

    @After
    fun finish() {
        main.pause().stop().destroy()
        idleUntil { settle(); true }
    }

    @Test
    fun openReportsTheTorchSupportedAndAvailable() {
        open()
        // The first event reports the torch supported and available under session "s1".
        assertEquals(listOf(true, true, "s1"), listOf(last["supported"], last["available"], last["session"]))
    }

    @Test
    fun withoutAFlashItIsUnsupportedWithTheReason() {
        open(flash = false)
        // Without a flash, the event gives supported false and the reason text.
        assertEquals(false to "当前设备没有可用的闪光灯", last["supported"] to last["reason"])
    }

    @Test
    fun enabledLightsTheTorchAndFalsePutsItOut() {
        open()
        call("enabled", true)
        assertEquals(true, state["running"])
        assertEquals(true, DeviceCamera.torch["0"])
        call("enabled", false)
        assertEquals(false, state["running"])
        assertEquals(false, DeviceCamera.torch["0"])
    }

    /**
     * Stops the torch, clears the record, sets the mode and starts again. It then steps 100 ms at
     * a time until more than count switches are recorded and returns the gaps between consecutive
     * switches.
     */
    private fun phases(mode: Int, count: Int): List<Long> {
        call("enabled", false)
        DeviceCamera.changes.clear()
        call("mode", mode)
        call("enabled", true)
        while (DeviceCamera.changes.size <= count) {
            advance(100)
            settle()
        }
        return DeviceCamera.changes.zipWithNext { a, b -> b.first - a.first }.take(count)
    }

    @Test
    fun modesSwitchTheTorchWithTheirPatterns() {
        open()
        // Mode 1 switches every 1000 ms, and mode 2 every 300 ms.
        assertEquals(listOf(1000L, 1000L, 1000L), phases(1, 3))
        assertEquals(listOf(300L, 300L, 300L), phases(2, 3))
        val dot = listOf(300L, 300L, 300L, 300L, 300L)
        val dash = listOf(900L, 300L, 900L, 300L, 900L)
        // Mode 3 over 19 gaps: five 300 ms gaps, 900, five of 900/300, 900, five of 300, a 2100 ms
        // pause and then 300 as it repeats.
        assertEquals(dot + 900L + dash + 900L + dot + 2100L + 300L, phases(3, 19))
    }

    @Test
    fun levelChangesTheStrengthOnlyWhereTheDeviceHasARange() {
        open(maxLevel = 5)
        call("enabled", true)
        call("level", 4)
        // With maximum 5, level 4 is applied and reported as 4.
        assertEquals(4 to 4, state["level"] to DeviceCamera.strength)
        main.pause().stop().destroy()
        // Drops callbacks from the destroyed activity so they do not answer the new one.
        DeviceCamera.callbacks.clear()
        open(maxLevel = 1)
        call("enabled", true)
        call("level", 2)
        // A device without a strength range refuses the level with torch_failed and leaves the
        // torch off.
        assertEquals("torch_failed", reply.errorCode)
        assertEquals(false, DeviceCamera.torch["0"])
    }

    @Test
    fun aLevelQueuedWhileAPhaseAwaitsConfirmationLeavesTheBlinkingGoing() {
        open(maxLevel = 5)
        call("mode", 1)
        call("enabled", true)
        // From now on, callbacks hear of each switch 500 ms late, so the level call arrives while
        // a switch awaits confirmation.
        DeviceCamera.confirmAfter = 500
        advance(1000)
        settle()
        reply = main.dart.call(channel, "level", mapOf("session" to "s1", "value" to 3))
        idleUntil { settle(); true }
        advance(500)
        idleUntil { settle(); reply.done }
        advance(1000)
        settle()
        // The blinking goes on: the torch is on at the new strength 3.
        assertEquals(true to 3, DeviceCamera.torch["0"] to DeviceCamera.strength)
    }

    @Test
    fun closeEndsTheSessionAndAStaleSessionIsRefused() {
        open()
        // A call from another session is refused as stale.
        call("mode", 0, session = "other")
        assertEquals("torch_stale_session", reply.errorCode)
        call("close")
        // Close makes the next event report the torch unavailable, and later calls from "s1" are
        // stale too.
        assertEquals(false, last["available"])
        call("enabled", true)
        assertEquals("torch_stale_session", reply.errorCode)
    }

    @Test
    fun pausingTheAppPutsTheTorchOut() {
        open()
        call("enabled", true)
        main.pause()
        // Pausing the activity turns the torch off and reports running false.
        idleUntil { settle(); DeviceCamera.torch["0"] == false }
        idleUntil { settle(); last["running"] == false }
    }

    @Test
    fun anotherAppSwitchingTheTorchStopsTheLightWithANotice() {
        open()
        call("enabled", true)
        // A switch from outside turns the light off with a notice.
        DeviceCamera.change("0", false)
        idleUntil { settle(); last["running"] == false }
        assertEquals("手电筒状态已被系统或其他应用更改，已停止照明", last["notice"])
        call("mode", 1)
        call("enabled", true)
        advance(1000)
        settle()
        // The same holds while blinking: an outside switch stops it, and noticeId 2 shows this is
        // the second notice.
        DeviceCamera.change("0", true)
        idleUntil { settle(); last["running"] == false }
        assertEquals(2, last["noticeId"])
    }
}
