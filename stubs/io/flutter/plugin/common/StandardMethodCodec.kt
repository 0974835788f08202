// Stand-in for the Flutter embedding's StandardMethodCodec: values pass as they are, so it encodes nothing.
package io.flutter.plugin.common

class StandardMethodCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec()
    }
}
