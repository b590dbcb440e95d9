// Stand-in for Flutter's method channel (the Flutter engine can't run here): e(handler) registers
// the handler on the engine's messenger under the channel's name.
package ya

import io.flutter.embedding.engine.FlutterEngine

class k_2(private val messenger: FlutterEngine.Messenger, private val name: String) {
    fun e(handler: (j_2, d_2) -> Unit) = messenger.setMethodCallHandler(name, handler)

    /** The reply to one call: a(result) answers success, c() not implemented; one answer only. */
    class d_2 {
        var answer: String? = null
            private set

        fun a(result: Any?) = reply("success $result")

        fun c() = reply("notImplemented")

        private fun reply(value: String) {
            check(answer == null) { "Reply already submitted" }
            answer = value
        }
    }
}
