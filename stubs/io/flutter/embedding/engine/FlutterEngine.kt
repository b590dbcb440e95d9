// Stand-in for the Flutter engine, which runs the Dart UI natively and can't run here: k() gives
// the Dart executor, whose l() is the engine's messenger. Through the messenger the Dart side (the
// example, a test) sends method calls to the handlers that channels register.
package io.flutter.embedding.engine

import ya.j_2
import ya.k_2

class FlutterEngine {
    private val dartExecutor = DartExecutor()

    fun k() = dartExecutor

    class DartExecutor {
        private val messenger = Messenger()

        fun l() = messenger
    }

    class Messenger {
        private val handlers = HashMap<String, (j_2, k_2.d_2) -> Unit>()

        fun setMethodCallHandler(channel: String, handler: (j_2, k_2.d_2) -> Unit) {
            handlers[channel] = handler
        }

        /**
         * The Dart side's call of method on channel: the reply that the app's handler gave, null
         * when no handler is registered under that channel name or the handler gave none.
         */
        fun send(channel: String, method: String): String? {
            val handler = handlers[channel] ?: return null
            val result = k_2.d_2()
            handler(j_2(method), result)
            return result.answer
        }
    }
}
