/*
 * Builds Handlers whose messages are asynchronous, so a sync barrier does not hold them back, on
 * every Android version. Below API 28 it uses a hidden constructor and otherwise calls
 * Handler.createAsync. mainHandler wraps one such handler for the main looper.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandler {
    @Volatile
    private var choreographer: Choreographer? = null

    // Creates an asynchronous handler when requested, falling back to a plain one
    fun createHandler(looper: Looper, async: Boolean): Handler {
        // Below API 28 there is no public async factory, so the hidden (Looper, Callback, boolean)
        // constructor is tried. If it is absent, a plain synchronous Handler is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (async) {
                try {
                    return Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        java.lang.Boolean.TYPE
                    ).newInstance(
                        looper, null, true
                    )
                } catch (e: NoSuchMethodException) {
                }
            }
            return Handler(looper)
        } else if (!async) {
            return Handler(looper)
        } else {
            // The receiver is null because createAsync is static.
            return Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            ).invoke(null, looper) as Handler
        }
    }

    /**
     * runCatching turns any failure in the reflective calls into a null mainHandler, so the object
     * still initializes.
     */
    val mainHandler = runCatching {
        MainHandlerImpl(createHandler(Looper.getMainLooper(), true))
    }.getOrNull()
}
