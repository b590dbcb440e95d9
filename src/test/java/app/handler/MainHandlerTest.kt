/*
 * Checks MainHandler.createHandler and the handler kept in mainHandler. Each gets a fresh Message,
 * and the test reads back the message's asynchronous flag, which Handler sets on every message it
 * sends when it was created asynchronous.
 */
package app.handler

import android.os.Looper
import android.os.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainHandlerTest {
    private fun isAsynchronous(handler: android.os.Handler): Boolean {
        val message = Message.obtain()
        handler.sendMessage(message)
        return message.isAsynchronous
    }

    @Test
    fun createsAsyncHandlersOnlyWhereAskedAndHoldsOneOnTheMainLooper() {
        val main = Looper.getMainLooper()
        assertTrue(isAsynchronous(MainHandler.createHandler(main, true)))
        assertFalse(isAsynchronous(MainHandler.createHandler(main, false)))
        // mainHandler must already hold a handler, or !! fails. It must be on the main looper and
        // asynchronous.
        val held = MainHandler.mainHandler!!.handler
        assertEquals(main, held.looper)
        assertTrue(isAsynchronous(held))
    }
}
