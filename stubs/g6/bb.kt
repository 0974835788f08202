// Stand-in for a third-party Flutter plugin that MainActivity registers: it attaches and does nothing.
package g6

import io.flutter.embedding.engine.plugins.FlutterPlugin

class bb : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) = Unit
}
