/*
 * A fun interface given each step's name with the overlay asset, output path or null.
 */
package app.events

/** Hears the recording's steps: prepared, started, stopped and cancelled. */
fun interface EventSink {
    fun onEvent(event: String, value: Any?)
}
