// Stand-in for Flutter's method channel (the Flutter engine can't run here): setMethodCallHandler
// registers the handler on the engine's messenger under the channel's name.
package io.flutter.plugin.common

import io.flutter.embedding.engine.FlutterEngine

class MethodChannel(private val messenger: FlutterEngine.BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: (MethodCall, Result) -> Unit) =
        messenger.setMethodCallHandler(name, handler)

    /** The reply to one call: success(result) or notImplemented(); one answer only. */
    class Result {
        var answer: String? = null
            private set

        // Result has no error method here, unlike Flutter's Result, and keeps the reply as plain
        // text.
        fun success(result: Any?) = reply("success $result")

        fun notImplemented() = reply("notImplemented")

        private fun reply(value: String) {
            check(answer == null) { "Reply already submitted" }
            answer = value
        }
    }
}
