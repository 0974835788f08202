// Stand-in for a third-party Flutter plugin that MainActivity registers: it attaches and does nothing.
package y4

import io.flutter.embedding.engine.plugins.FlutterPlugin

class a_2 : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) = Unit
}
