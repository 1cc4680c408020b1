/*
 * A fun interface, so a lambda taking the CaptureException can serve.
 */
package app.events

import app.errors.CaptureException

/** Hears of failures that happen outside a call, such as the screen sharing being stopped. */
fun interface ErrorCallback {
    fun onError(error: CaptureException)
}
