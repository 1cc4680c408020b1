/*
 * Holds one recording's state between calls: attach and configure store the source, microphone and
 * settings, and prepare builds an Encoder from them and the current bit rate. start runs that
 * encoder, and stop or cancel end it through finish. Every step that completes is reported to the
 * event sink, if one is set.
 */
package app.core

import app.config.CaptureConfig
import app.errors.CaptureException
import app.events.EventSink
import app.source.AudioSource
import app.source.FrameSource

/**
 * Runs one recording at a time: makes the [Encoder] for the configured settings, starts it and
 * ends it, and tells the [EventSink] of each step.
 */
class CaptureCore {
    /**
     * In bit/s; 4_000_000 is the 4000 kbit/s that BitRates.fromKbps turns into 4000 × 1000.
     */
    private var bitRate = DEFAULT_BIT_RATE
    private var sink: EventSink? = null
    private var config: CaptureConfig? = null
    private var source: FrameSource<*>? = null
    private var audio: AudioSource? = null

    /** The encoder of the current recording; null until prepare and after it ends. */
    var encoder: Encoder? = null
        private set

    fun attach(source: FrameSource<*>, audio: AudioSource?) {
        this.source = source
        this.audio = audio
    }

    fun configure(config: CaptureConfig) {
        this.config = config
    }

    /** Sets the video bit rate, in bit/s, for the encoders made from now on. */
    fun setRates(bitRate: Int) {
        this.bitRate = bitRate
    }

    fun setEventSink(sink: EventSink?) {
        this.sink = sink
    }

    @Throws(CaptureException::class)
    suspend fun prepare(overlayPreviewAsset: String?) {
        // Settings come only from configure, so prepare fails until configure has run.
        val settings = config ?: throw CaptureException("not configured")
        encoder = Encoder(settings, bitRate, audio)
        sink?.onEvent("prepared", overlayPreviewAsset)
    }

    @Throws(CaptureException::class)
    fun start() {
        (encoder ?: throw CaptureException("not prepared")).start()
        sink?.onEvent("started", null)
    }

    /** Ends the recording and keeps its file. */
    fun stop() = finish(keep = true)

    /** Ends the recording and deletes its file. */
    fun cancel() = finish(keep = false)

    private fun finish(keep: Boolean) {
        val current = encoder ?: return
        // Cleared first, so any later stop or cancel, even after a throw below, returns at once;
        // cancelling twice sends one "cancelled".
        encoder = null
        // The source goes first, so nothing is drawn into an encoder that has stopped.
        source?.stop()
        try {
            current.stop()
        } catch (e: RuntimeException) {
            // MediaRecorder.stop throws when no frame has arrived yet; a cancelled file goes anyway.
            if (keep) throw e
        } finally {
            current.release()
        }
        // A kept recording whose stop threw has already left by this point, with no "stopped"
        // event and its file still in place.
        if (keep) {
            sink?.onEvent("stopped", current.output.path)
        } else {
            current.output.delete()
            sink?.onEvent("cancelled", null)
        }
    }

    private companion object {
        const val DEFAULT_BIT_RATE = 4_000_000
    }
}
