package app.handler

import android.os.Handler

/**
 * Holds the asynchronous main-looper handler that MainHandler builds.
 */
class MainHandlerImpl(val handler: Handler)
