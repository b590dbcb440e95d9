/*
 * Checks condition every 50 ms, idling the main looper before each check. The default 5 seconds
 * allows 100 checks, after which the test fails.
 */
package testing

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Waits up to [seconds] for what the app's timer threads do, running the main looper meanwhile. */
fun await(seconds: Int = 5, condition: () -> Boolean) {
    repeat(seconds * 20) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    fail("not reached in $seconds s")
}
