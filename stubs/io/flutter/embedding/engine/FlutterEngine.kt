// Stand-in for the Flutter engine: no Dart VM and no renderer, only the messenger that the Dart end
// uses and the plugins that were added to it.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val plugins = Plugins()

    inner class Plugins {
        val added = mutableListOf<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            added += plugin
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(dartExecutor.binaryMessenger))
        }
    }
}
