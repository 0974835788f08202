// Stand-in for the Flutter embedding's EventChannel: the Dart end (DartMessenger) listens through it.
package io.flutter.plugin.common

import io.flutter.embedding.engine.dart.DartMessenger

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = (messenger as DartMessenger).setStreamHandler(name, handler)
}
