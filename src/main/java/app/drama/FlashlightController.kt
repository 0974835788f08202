/*
 * Drives the device flashlight for a Flutter screen: method calls arrive on the channel, are
 * handled one at a time on a private background thread, and state snapshots are pushed to the
 * event channel from the main thread. A session is opened first; open picks a camera with a flash,
 * preferring a back-facing one, reads its strength range and registers a torch callback, and later
 * calls must carry the same session token. Each hardware switch records the expected state, which
 * the callback confirms or a timeout fails. Blink modes schedule the next phase only after the
 * current one is confirmed. The host calls start, scheduleStop and dispose to allow use, pause
 * with a retried turn-off, and tear down.
 */
package app.drama

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// 系统手电筒的控制器：处理 Dart 端的方法调用，控制闪光灯，并把最新状态推送到事件通道。
class FlashlightController(
    context: Context,
    messenger: BinaryMessenger,
) {
    companion object {
        /**
         * All durations are in milliseconds. SETTLE is how long applyTorch waits for the callback
         * to confirm a switch; the restore pair spaces turn-off retries 150 ms apart, giving up to
         * three retries after a failed stop.
         */
        private const val SETTLE_MILLISECONDS = 1500L
        private const val RESTORE_DELAY_MILLISECONDS = 150L
        private const val RESTORE_RETRIES = 2
        private const val SLOW_MILLISECONDS = 1000L // 慢闪半周期
        private const val FAST_MILLISECONDS = 300L // 快闪 / SOS 点号半周期
        private const val DASH_MILLISECONDS = 900L // SOS 划号亮期与字母间停顿
        private const val SYMBOL_MILLISECONDS = 2100L // SOS 一组结束后的停顿
    }

    /**
     * One step of a blink sequence: the light is held lit or dark for duration ms, and a zero
     * duration means no next step is scheduled.
     */
    private data class Phase(val lit: Boolean, val duration: Long)

    // 推送给 Flutter 侧的通知及其序号。
    private var notice: String? = null
    /**
     * Bumping the id makes the snapshot differ even when the same message text is posted again, so
     * publishState does not filter it out.
     */
    private var noticeId = 0

    // 上一次发送给 Flutter 侧的状态，用来过滤没有变化的事件。
    private var lastState: Map<String, Any?>? = null

    // 状态内容每次变化时递增的版本号。
    private var revision = 0L

    private val cameraManager =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    // 手电筒的硬件操作在这条后台线程上做，不占用主线程。
    private val thread = HandlerThread("jth-flashlight").also { it.start() }
    /**
     * Method calls, stream listener changes and torch callbacks are all posted to this handler, so
     * the unannotated fields are only touched on this thread; started and disposed are volatile
     * because the host writes them from its own thread.
     */
    private val backgroundHandler = Handler(thread.looper)

    // 主线程，用来向 Flutter 发送状态事件。
    private val mainHandler = Handler(context.mainLooper)

    private val channel = MethodChannel(messenger, "youxiang_mangabzly/flashlight")
    private val eventChannel = EventChannel(
        messenger,
        "youxiang_mangabzly/flashlight_events",
    )

    // 当前会话标记；除 open 外的方法调用必须携带相同标记。
    private var session: String? = null

    // 带闪光灯的摄像头；没有时为 null。
    private var cameraId: String? = null

    /**
     * Guards unregisterCallback so the callback is unregistered at most once per registration.
     */
    private var callbackRegistered = false

    // 由 start/scheduleStop 切换，表示当前是否允许使用手电筒。
    @Volatile
    private var started = false

    @Volatile
    private var disposed = false
    /**
     * Null while Flutter is not listening; publishState still updates lastState then, and onListen
     * resets it.
     */
    private var eventSink: EventChannel.EventSink? = null

    // 系统回调已确认闪光灯当前可用。
    private var sessionReady = false

    // 闪光灯被系统或其他应用占用。
    private var blockedByOthers = false

    // 本应用打开过闪光灯，停止时需要把它关掉。
    private var torchWanted = false

    /**
     * Reported as the reason unless blockedByOthers supplies its own message.
     */
    private var errorMessage: String? = null

    // 照明是否已启用。
    private var enabled = false

    // 已确认闪光灯进入了当前阶段要求的状态。
    private var confirmed = false

    // 系统报告的闪光灯亮灭状态。
    private var torchOn = false

    // 最近一次请求的亮灭状态。
    private var pending = false
    /**
     * Non-null while a switch awaits confirmation; dispatchCall queues or rejects new calls during
     * that window.
     */
    private var expectedState: Boolean? = null
    private var timeoutTask: Runnable? = null
    /**
     * Continuation run once the callback confirms expectedState.
     */
    private var onConfirmed: (() -> Unit)? = null

    /**
     * 0 is steady light, 1 slow blink, 2 fast blink, 3 SOS; any other value is rejected by the
     * mode call.
     */
    private var mode = 0
    /**
     * Grows without bound and is reduced modulo the pattern size in runBlinkStep.
     */
    private var blinkIndex = 0
    private var blinkTask: Runnable? = null
    private val slowPattern = listOf(Phase(true, SLOW_MILLISECONDS), Phase(false, SLOW_MILLISECONDS))
    private val fastPattern = listOf(Phase(true, FAST_MILLISECONDS), Phase(false, FAST_MILLISECONDS))
    /**
     * Builds 18 phases for the three letters. Dots are lit 300 ms and dashes 900 ms; gaps inside a
     * letter are 300 ms, after the first two letters 900 ms, after the last 2100 ms, so one full
     * SOS cycle takes 2400 + 4200 + 3600 = 10200 ms.
     */
    private val sosPattern = buildList {
        listOf("...", "---", "...").forEachIndexed { letterIndex, symbol ->
            symbol.forEachIndexed { index, character ->
                add(Phase(true, if (character == '.') FAST_MILLISECONDS else DASH_MILLISECONDS))
                add(Phase(false, when {
                    index < symbol.lastIndex -> FAST_MILLISECONDS
                    letterIndex < 2 -> DASH_MILLISECONDS
                    else -> SYMBOL_MILLISECONDS
                }))
            }
        }
    }

    // 当前灯光强度等级，范围在 1..maxLevel 内；灯光强度能调（Android 13+）时才有效。默认一级。
    private var level = 1

    // 摄像头支持的最大灯光强度等级；1 表示只能开关、不能调光。
    private var maxLevel = 1

    /**
     * Registered with the background handler, so it runs on the same thread as dispatchCall;
     * reports for other cameras, or arriving while no session is open, are ignored.
     */
    private val torchCallback = object : CameraManager.TorchCallback() {
        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
            if (cameraId != this@FlashlightController.cameraId || this@FlashlightController.session == null) {
                return
            }
            // The first report after registration, or after the flash became unavailable, marks it
            // usable and drops the error left from that state.
            if (!sessionReady) errorMessage = null
            sessionReady = true
            torchOn = enabled

            val expected = expectedState
            if (expected != null) {
                // A report that does not match the expectation is left alone here; the timeout
                // posted by applyTorch then fails the operation.
                if (enabled == expected) {
                    timeoutTask?.let { backgroundHandler.removeCallbacks(it) }
                    timeoutTask = null
                    expectedState = null
                    if (this@FlashlightController.enabled) confirmed = true
                    // The field is cleared before invoking, so a switch started from inside the
                    // continuation can install its own continuation.
                    val onConfirmed = onConfirmed
                    this@FlashlightController.onConfirmed = null
                    // The confirmation callback schedules the next blink step first; a queued call
                    // then runs and may change or restart the pattern.
                    val queued = pendingCall
                    pendingCall = null
                    onConfirmed?.invoke()
                    if (queued != null) {
                        dispatchCall(queued.first, queued.second)
                    }
                }
            } else if (this@FlashlightController.enabled && enabled != pending) {
                stopTorch(restore = false)
                blockedByOthers = enabled
                postNotice("手电筒状态已被系统或其他应用更改，已停止照明")
            } else if (!this@FlashlightController.enabled) {
                // 灯已熄灭时不再需要由本应用关灯。
                if (torchWanted && !enabled) torchWanted = false
                // 灯亮着却不是本应用打开的，视为被占用。
                blockedByOthers = enabled && !torchWanted
            }
            publishState()
        }

        // Stopping without restore also clears torchWanted and fails any waiting call with
        // torch_interrupted.
        override fun onTorchModeUnavailable(cameraId: String) {
            if (cameraId != this@FlashlightController.cameraId || this@FlashlightController.session == null) {
                return
            }
            sessionReady = false
            // Captured before the stop clears both flags; the notice is posted only if this app
            // was lighting or owned the light.
            val hadCameraBlock = enabled || torchWanted
            torchOn = false
            blockedByOthers = false
            stopTorch(restore = false)
            errorMessage = "闪光灯暂不可用，可能正被相机占用或受到系统限制"
            if (hadCameraBlock) postNotice(errorMessage!!)
            publishState()
        }

        override fun onTorchStrengthLevelChanged(cameraId: String, newStrengthLevel: Int) {
            // 亮度在外部被改变时同步内部等级。
            if (cameraId == this@FlashlightController.cameraId && this@FlashlightController.enabled && maxLevel > 1 && newStrengthLevel in 1..maxLevel) {
                level = newStrengthLevel
                publishState()
            }
        }
    }

    init {
        // The disposed check answers late calls at once; everything else is moved to the
        // background thread.
        channel.setMethodCallHandler { call, result ->
            if (disposed) {
                result.error("torch_closed", "手电筒已退出", null)
            } else {
                backgroundHandler.post { dispatchCall(call, result) }
            }
        }
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                // Clearing lastState forces the current snapshot to be sent to the new listener
                // even when it has not changed.
                backgroundHandler.post {
                    eventSink = events
                    lastState = null
                    publishState()
                }
            }

            override fun onCancel(arguments: Any?) {
                backgroundHandler.post {
                    eventSink = null
                    lastState = null
                }
            }
        })
    }

    // 记录一条推送给 Flutter 侧的通知。
    private fun postNotice(message: String) {
        notice = message
        noticeId += 1
    }

    /**
     * Runs one phase and, once it is confirmed, schedules the next. Mode 0 yields a lit phase with
     * zero duration, so the light stays on and no further step is queued. For example, SOS at
     * blinkIndex 19 uses phase 19 % 18 = 1, a 300 ms dark gap.
     */
    private fun runBlinkStep() {
        if (!enabled || !started || disposed) {
            stopTorch(); publishState(); return
        }
        val sequence = when (mode) {
            1 -> slowPattern
            2 -> fastPattern
            3 -> sosPattern
            else -> emptyList()
        }
        val phase = if (sequence.isEmpty()) Phase(true, 0L) else sequence[blinkIndex % sequence.size]
        applyTorch(phase.lit) {
            confirmed = true
            // The enabled or mode call that started the pattern is answered here, only after the
            // first phase is confirmed.
            pendingResult?.let {
                pendingResult = null
                replySuccess(it)
            }
            publishState()
            // Steps repeat only while still enabled and for timed phases; the task is stored so
            // stopTorch or a restart can cancel it.
            if (enabled && phase.duration > 0L) {
                val task = Runnable { blinkIndex += 1; runBlinkStep() }
                backgroundHandler.postDelayed(task, phase.duration)
                blinkTask = task
            }
        }
    }

    // 只有闪光灯存在、可用、未被占用且控制器处于活动状态时才能开启照明。
    private fun checkCanEnable() {
        // A failed check throws IllegalStateException, which the catch in dispatchCall reports as
        // torch_failed.
        check(cameraId != null && sessionReady && !blockedByOthers && started && !disposed)
    }

    /**
     * Dropping maxLevel to 1 makes later level calls fail their check and reports maximum 1 to
     * Flutter.
     */
    private fun useDefaultLevel() {
        maxLevel = 1
        level = 1
        postNotice("当前设备不支持调节亮度，已使用设备默认亮度")
    }

    /**
     * The enabled or mode call waiting for its first confirmed phase; it is answered by
     * runBlinkStep, failWith, the catch in dispatchCall, or as interrupted by stopTorch.
     */
    private var pendingResult: MethodChannel.Result? = null

    /**
     * At most one call held while a switch is unconfirmed; it is replayed from the torch callback.
     */
    private var pendingCall: Pair<MethodCall, MethodChannel.Result>? = null

    // 把闪光灯切到指定状态；系统回调确认后执行 onConfirmed，超时未确认则停止照明。
    private fun applyTorch(on: Boolean, onConfirmed: () -> Unit) {
        try {
            // When the light is already in the wanted state no callback would arrive, so the
            // continuation runs immediately.
            if (torchOn == on) {
                pending = on
                onConfirmed()
                return
            }
            expectedState = on
            pending = on
            this.onConfirmed = onConfirmed
            // The strength call is used only for turning on an adjustable flash on Android 13+;
            // otherwise a plain on/off switch is made.
            if (on && maxLevel > 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) try {
                cameraManager.turnOnTorchWithStrengthLevel(cameraId!!, level)
            } catch (_: UnsupportedOperationException) {
                useDefaultLevel(); cameraManager.setTorchMode(cameraId!!, true)
            } else cameraManager.setTorchMode(cameraId!!, on)
            val timeout = Runnable {
                failWith("未能确认闪光灯状态，已停止照明，请重试")
            }
            // The callback is delivered through this same handler, so it cannot run before the
            // timeout has been stored.
            backgroundHandler.postDelayed(timeout, SETTLE_MILLISECONDS)
            timeoutTask = timeout
        } catch (exception: Exception) {
            // expectedState is already set here; failWith clears it through stopTorch.
            failWith(errorMessageFor(exception))
        }
    }

    // 只在状态有变化时才向 Flutter 侧发送事件。
    private fun publishState() {
        val state = buildState()
        // Equal maps mean the revision is unchanged too, since buildState bumps it on every
        // content change.
        if (state == lastState) return
        lastState = state
        val events = eventSink ?: return
        // The sink is used on the main thread, and disposed is checked again when the post runs.
        mainHandler.post {
            if (!disposed) {
                events.success(state)
            }
        }
    }

    /**
     * Anything other than security or camera-access errors, such as a failed require or check,
     * reads as no flash when no camera was selected.
     */
    private fun errorMessageFor(exception: Exception): String = when (exception) {
        is SecurityException -> "系统限制了闪光灯访问，暂时无法使用手电筒"
        is CameraAccessException -> "闪光灯暂不可用，请关闭正在使用相机的应用后重试"
        else -> if (cameraId == null) "当前设备没有可用的闪光灯" else "手电筒操作失败，请重试"
    }

    private fun failWith(message: String) {
        // The waiting call is taken out before stopTorch so it gets torch_failed with the message
        // instead of torch_interrupted; with none waiting, the message becomes a notice.
        val target = pendingResult
        pendingResult = null
        stopTorch()
        errorMessage = message
        if (target != null) {
            target.error("torch_failed", message, null)
        } else {
            postNotice(message)
        }
        publishState()
    }

    // 在后台线程上处理一次方法调用。
    private fun dispatchCall(call: MethodCall, result: MethodChannel.Result) {
        // Checked again because dispose may run after the call was posted.
        if (disposed) {
            result.error("torch_closed", "手电筒已退出", null)
            return
        }
        try {
            val requestSession = call.argument<String>("session")
            // A missing or empty session throws IllegalArgumentException, which the catch below
            // reports as torch_failed.
            require(!requestSession.isNullOrEmpty())
            if (call.method == "open") {
                // Open fails if the previous light cannot be turned off, leaving the old session
                // in place.
                check(stopTorch())
                unregisterCallback()
                session = requestSession
                mode = 0
                errorMessage = null
                notice = null
                cameraId = null
                sessionReady = false
                blockedByOthers = false
                maxLevel = 1
                level = 1
                val candidate = cameraManager.cameraIdList.mapNotNull { id ->
                    val characteristics = cameraManager.getCameraCharacteristics(id)
                    val hasFlash =
                        characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                    if (hasFlash) {
                        id to characteristics
                    } else {
                        null
                    }
                }
                // Prefers a back-facing camera with a flash, otherwise the first with a flash.
                val selected = candidate.firstOrNull {
                    it.second.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
                } ?: candidate.firstOrNull()
                if (selected != null) {
                    cameraId = selected.first
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) try {
                        // A missing or non-positive maximum becomes 1; the default is clamped,
                        // e.g. default 7 with maximum 5 gives 5, and any error falls back to 1 and
                        // 1.
                        maxLevel = selected.second.get(
                            CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL,
                        ).takeIf { it != null && it > 0 } ?: 1
                        level = selected.second.get(
                            CameraCharacteristics.FLASH_INFO_STRENGTH_DEFAULT_LEVEL,
                        ).takeIf { it != null }?.coerceIn(1, maxLevel) ?: 1
                    } catch (_: Exception) {
                        maxLevel = 1; level = 1
                    }
                    // sessionReady stays false until the callback first reports this camera.
                    cameraManager.registerTorchCallback(torchCallback, backgroundHandler)
                    callbackRegistered = true
                } else {
                    // Open still succeeds, reporting supported false with this reason.
                    errorMessage = "当前设备没有可用的闪光灯"
                }
                replySuccess(result)
                return
            }
            if (requestSession != session) {
                result.error("torch_stale_session", "手电筒页面已失效，请重新进入", null)
                return
            }
            // If the light cannot be turned off, the session and callback are kept so close can be
            // retried. The success reply still carries the session, which is cleared after it.
            if (call.method == "close") {
                if (!stopTorch()) {
                    result.error("torch_stop_failed", "关闭闪光灯失败，请重试", null)
                    publishState()
                    return
                }
                unregisterCallback()
                replySuccess(result)
                session = null
                return
            }
            // Paused or disposed calls never touch the light except to turn it off, and they still
            // reply with state.
            if (!started || disposed) {
                // 已暂停或已退出：只关灯并回报状态。
                stopTorch()
                replySuccess(result)
                return
            }
            // 关闭照明的请求立即处理，不等待在途的状态确认。
            if (call.method == "enabled" && call.argument<Boolean>("value") == false) {
                if (stopTorch()) { errorMessage = null; replySuccess(result) }
                else { result.error("torch_stop_failed", "关闭闪光灯失败，请重试", null); publishState() }
                return
            }
            if (expectedState != null) {
                // 等待确认期间至多排队一个请求，其余请求直接回报忙碌。
                if (pendingCall == null && pendingResult == null) pendingCall = call to result else result.error("torch_busy", "正在处理，请稍候", null)
                return
            }
            // For mode, a value in 0..3 is stored; while illuminating, the pattern restarts from
            // its first phase and the reply is deferred like enabled, otherwise it replies at
            // once.
            when (call.method) {
                "enabled" -> {
                    // Only true is accepted here; false was handled above, and a null or
                    // non-Boolean value fails require.
                    val requestedEnabled = call.argument<Boolean>("value")
                    require(requestedEnabled == true)
                    checkCanEnable()
                    errorMessage = null
                    enabled = true
                    confirmed = false
                    torchWanted = true
                    pendingResult = result
                    // Any running pattern is cancelled and restarted from its first phase; the
                    // reply is deferred to runBlinkStep.
                    blinkTask?.let(backgroundHandler::removeCallbacks); blinkTask = null
                    blinkIndex = 0; runBlinkStep(); return
                }
                "mode" -> { val m = call.argument<Int>("value") ?: -1; require(m in 0..3); mode = m; if (enabled) { blinkTask?.let(backgroundHandler::removeCallbacks); blinkTask = null; pendingResult = result; blinkIndex = 0; runBlinkStep(); return }; replySuccess(result); return }
                "level" -> {
                    // Only adjustable flashes on Android 13+ accept levels.
                    check(maxLevel > 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    val requestedLevel = call.argument<Int>("value")
                    require(requestedLevel != null && requestedLevel in 1..maxLevel)
                    // 只有照明已启用且灯已亮时才立即在硬件上调整亮度。
                    if (enabled && torchOn) {
                        try {
                            cameraManager.turnOnTorchWithStrengthLevel(cameraId!!, requestedLevel)
                        } catch (_: UnsupportedOperationException) {
                            // The requested level is not stored; useDefaultLevel resets it to 1.
                            useDefaultLevel(); replySuccess(result); return
                        }
                    }
                    level = requestedLevel
                    replySuccess(result)
                    return
                }
            }
            // Unknown method names are reported as unimplemented.
            result.notImplemented()
        } catch (exception: Exception) {
            val pendingTarget = pendingResult
            pendingResult = null
            stopTorch()
            errorMessage = errorMessageFor(exception)
            // Skips the pending result when it is this same call, so no Result is answered twice.
            if (pendingTarget != null && pendingTarget != result) {
                pendingTarget.error("torch_failed", errorMessage, null)
            }
            result.error("torch_failed", errorMessage, null)
            publishState()
        }
    }

    // 允许使用手电筒。
    fun start() {
        // Only allows use; it neither reopens nor relights.
        started = true
    }

    // 停止使用手电筒：优先在后台线程关灯，关灯失败时稍后重试。
    fun scheduleStop() {
        // The flag is cleared first so calls already queued see the paused state, and the turn-off
        // job jumps ahead of them.
        started = false
        backgroundHandler.postAtFrontOfQueue {
            if (stopTorch()) {
                unregisterCallback()
            } else {
                // Starts a retry chain bound to the current session.
                scheduleRetry(session, RESTORE_RETRIES)
            }
            publishState()
        }
    }

    fun dispose() {
        // The flags and handlers change at once so new calls stop arriving, while cleanup runs
        // first on the thread and quitSafely lets the thread end after it.
        disposed = true
        started = false
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        backgroundHandler.postAtFrontOfQueue {
            stopTorch(); unregisterCallback(); eventSink = null; thread.quitSafely()
        }
    }

    private fun replySuccess(result: MethodChannel.Result) {
        // The reply carries the full snapshot, including revision, and the same snapshot is pushed
        // as an event.
        result.success(buildState())
        publishState()
    }

    // 会话未变且仍处于停止状态时，延迟后再次尝试关灯，最多重试 retries 次。
    private fun scheduleRetry(target: String?, retries: Int) {
        backgroundHandler.postDelayed({
            // A retry gives up if the session changed, the controller was restarted, or the light
            // is no longer owned by this app.
            if (session == target && !this.started && torchWanted) {
                if (stopTorch()) unregisterCallback()
                else if (retries > 0) scheduleRetry(target, retries - 1)
                publishState()
            }
        }, RESTORE_DELAY_MILLISECONDS)
    }

    private fun buildState(): Map<String, Any?> {
        // Being blocked by others takes precedence over any stored error.
        val reason = if (blockedByOthers) "闪光灯正由系统或其他应用使用，请关闭后再试" else errorMessage
        val base = mapOf(
            "session" to session,
            "supported" to (cameraId != null),
            "available" to (sessionReady && !blockedByOthers && started),
            // 照明已确认启用，或照明已停止但本应用打开的灯仍亮着。
            "running" to (enabled && confirmed || this.torchWanted && !enabled && torchOn),
            "mode" to mode, "level" to level, "maximum" to maxLevel, "reason" to reason,
            "notice" to notice, "noticeId" to noticeId,
        )
        // revision rises only when the content differs from lastSnapshot, which this method keeps,
        // so replies and events share one counter.
        if (base != lastSnapshot) { lastSnapshot = base; revision += 1L }
        return base + ("revision" to revision)
    }

    private var lastSnapshot: Map<String, Any?>? = null

    /**
     * Cancels timers, clears expectations, stops illumination and fails waiting calls with
     * torch_interrupted. The hardware is switched off only when restore is set, this app owns the
     * light and the flash is usable. It returns false only when that switch throws, keeping the
     * ownership flag and marking the light as on so a retry will try again.
     */
    private fun stopTorch(restore: Boolean = true): Boolean {
        blinkTask?.let(backgroundHandler::removeCallbacks); blinkTask = null
        timeoutTask?.let(backgroundHandler::removeCallbacks)
        timeoutTask = null; expectedState = null; onConfirmed = null
        enabled = false; confirmed = false
        pendingResult?.error("torch_interrupted", "照明操作已取消", null); pendingResult = null; pendingCall?.second?.error("torch_interrupted", "照明操作已取消", null); pendingCall = null
        if (restore && torchWanted && sessionReady) {
            try { cameraId?.let { cameraManager.setTorchMode(it, false) } }
            catch (_: Exception) { errorMessage = "关闭闪光灯失败，请重试"; torchOn = true; pending = true; return false }
        }
        // 关灯成功后清除本应用的开灯标记。
        torchWanted = false; torchOn = false; pending = false
        return true
    }

    // 注销手电筒回调，并把闪光灯标记为不可用。
    private fun unregisterCallback() {
        // Errors from unregistering are ignored; with sessionReady cleared, enabling fails until a
        // new open registers again.
        if (callbackRegistered) runCatching { cameraManager.unregisterTorchCallback(torchCallback) }
        callbackRegistered = false
        sessionReady = false
    }
}
