// Stand-in for a third-party Flutter plugin that MainActivity registers: it attaches and does nothing.
package com.umeng.umeng_common_sdk

import io.flutter.embedding.engine.plugins.FlutterPlugin

class UmengCommonSdkPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) = Unit
}
