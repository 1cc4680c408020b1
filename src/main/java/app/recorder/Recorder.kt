/*
 * Declares an app's calls on one recording: prepare or start with an optional overlay asset, then
 * stop or cancel.
 */
package app.recorder

import app.events.EventSink

/** A recording that an app prepares, starts and ends. */
interface Recorder {
    suspend fun prepare(overlayPreviewAsset: String?)
    suspend fun startWith(overlayPreviewAsset: String?)
    suspend fun startSuspend()
    fun stop()
    fun cancel()
    fun setEventSink(sink: EventSink?)
}
