// Stand-in for the Flutter engine's DartExecutor: it holds the messenger whose other end is Dart.
package io.flutter.embedding.engine.dart

class DartExecutor {
    val binaryMessenger = DartMessenger()
}
