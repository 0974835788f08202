// Stand-in for the Flutter embedding's FlutterActivity: it makes an engine, lets the subclass configure
// it, and shows a plain view where Dart would draw.
package io.flutter.embedding.android

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(FlutterEngine().also { flutterEngine = it })
        setContentView(FrameLayout(this).apply { setBackgroundColor(Color.WHITE) })
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.let(::cleanUpFlutterEngine)
        super.onDestroy()
    }
}
