// Stand-in for the Flutter embedding's BinaryMessenger (the Flutter engine is not in this repository).
package io.flutter.plugin.common

interface BinaryMessenger {
    interface TaskQueue

    fun makeBackgroundTaskQueue(): TaskQueue
}
