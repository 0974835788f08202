// Stand-in for the Flutter engine's messenger, with the Dart end that a run or a test uses in Dart's
// place: call a channel's method and get the reply, listen to an event channel, and see what the app
// invokes on a channel. Handlers run on the calling thread, or on their background task queue.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DartMessenger : BinaryMessenger {
    private class Queue(val executor: ExecutorService) : BinaryMessenger.TaskQueue

    private val handlers = HashMap<String, Pair<MethodChannel.MethodCallHandler, BinaryMessenger.TaskQueue?>>()
    private val streams = HashMap<String, EventChannel.StreamHandler>()

    /** What the app invoked on each channel, oldest first. */
    val received: MutableList<Pair<String, MethodCall>> = Collections.synchronizedList(mutableListOf())

    val channels: Set<String> get() = handlers.keys + streams.keys

    override fun makeBackgroundTaskQueue(): BinaryMessenger.TaskQueue = Queue(Executors.newSingleThreadExecutor())

    fun setMethodCallHandler(name: String, handler: MethodChannel.MethodCallHandler?, queue: BinaryMessenger.TaskQueue?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler to queue
    }

    fun setStreamHandler(name: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streams.remove(name) else streams[name] = handler
    }

    fun receive(name: String, call: MethodCall) {
        received += name to call
    }

    /** Calls a method as Dart does; an exception in the handler comes back as the engine's "error". */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val (handler, queue) = handlers[channel] ?: return reply.also { it.notImplemented() }
        val task = Runnable {
            try {
                handler.onMethodCall(MethodCall(method, arguments), reply)
            } catch (error: RuntimeException) {
                reply.error("error", error.message, null)
            }
        }
        if (queue is Queue) queue.executor.execute(task) else task.run()
        return reply
    }

    /** Starts listening; the returned list fills with the events as they come. */
    fun listen(channel: String): List<Any?> {
        val events = Collections.synchronizedList(mutableListOf<Any?>())
        streams.getValue(channel).onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events += event
            }
        })
        return events
    }

    class Reply : MethodChannel.Result {
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        @Volatile
        var done = false

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            done = true
        }

        override fun notImplemented() {
            notImplemented = true
            done = true
        }
    }
}
