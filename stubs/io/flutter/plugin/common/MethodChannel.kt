// Stand-in for the Flutter embedding's MethodChannel: it registers with the Dart end of the stand-in
// engine (DartMessenger), which calls its handler in Dart's place and sees what it invokes.
package io.flutter.plugin.common

import io.flutter.embedding.engine.dart.DartMessenger

class MethodChannel(
    private val messenger: BinaryMessenger,
    private val name: String,
    @Suppress("UNUSED_PARAMETER") codec: StandardMethodCodec,
    private val taskQueue: BinaryMessenger.TaskQueue?,
) {
    constructor(messenger: BinaryMessenger, name: String) : this(messenger, name, StandardMethodCodec.INSTANCE, null)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) =
        (messenger as DartMessenger).setMethodCallHandler(name, handler, taskQueue)

    fun invokeMethod(method: String, arguments: Any?) =
        (messenger as DartMessenger).receive(name, MethodCall(method, arguments))
}
