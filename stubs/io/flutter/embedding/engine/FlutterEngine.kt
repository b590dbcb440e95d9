// Stand-in for the Flutter engine, which runs the Dart UI natively and can't run here: dartExecutor
// gives the Dart executor, whose binaryMessenger is the engine's messenger. Through the messenger
// the Dart side (the example, a test) sends method calls to the handlers that channels register.
package io.flutter.embedding.engine

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    class BinaryMessenger {
        private val handlers = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

        fun setMethodCallHandler(channel: String, handler: (MethodCall, MethodChannel.Result) -> Unit) {
            handlers[channel] = handler
        }

        /**
         * The Dart side's call of method on channel: the reply that the app's handler gave, null
         * when no handler is registered under that channel name or the handler gave none.
         */
        fun send(channel: String, method: String): String? {
            // Answers synchronously with reply text; the real messenger sends encoded bytes and
            // delivers its reply to a callback.
            val handler = handlers[channel] ?: return null
            val result = MethodChannel.Result()
            handler(MethodCall(method), result)
            return result.answer
        }
    }
}
