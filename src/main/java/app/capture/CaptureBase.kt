/*
 * Ties a picture source, an optional microphone and a CaptureCore into one recording. The core is
 * told of both at construction. configure fits the requested size with the source's sizer and
 * gives the same settings to the source, then the core. startSuspend starts the already prepared
 * encoder before the source, and a source that fails to start makes the core cancel and delete the
 * file.
 */
package app.capture

import android.content.Context
import app.config.CaptureConfig
import app.core.CaptureCore
import app.core.Encoder
import app.errors.CaptureException
import app.events.ErrorCallback
import app.options.CaptureOptions
import app.source.AudioSource
import app.source.FrameSource

/**
 * Joins a [FrameSource], an optional [AudioSource] and a [CaptureCore] into one recording: the
 * settings reach the source and the core, and start and stop keep the two in step.
 */
abstract class CaptureBase(
    protected val context: Context,
    audio: AudioSource?,
    private val source: FrameSource<CaptureConfig>,
    protected val options: CaptureOptions,
    private val core: CaptureCore,
    protected val errorCallback: ErrorCallback?
) {
    /** The configured settings, with the video size fitted to the source; null until configure. */
    var settings: CaptureConfig? = null
        private set

    /** The core's current encoder; null until prepare. */
    val encoder: Encoder? get() = core.encoder

    init {
        core.attach(source, audio)
    }

    fun configure(config: CaptureConfig) {
        // A null size stays null, and the Encoder then sets no video size.
        val fitted = config.copy(videoSize = config.videoSize?.let { source.getSizer().adjustSize(it) })
        settings = fitted
        source.applyConfig(fitted)
        core.configure(fitted)
    }

    @Throws(CaptureException::class)
    open suspend fun startSuspend() {
        core.start()
        try {
            source.start()
        } catch (e: Exception) {
            // A recording whose source never started holds nothing worth keeping.
            core.cancel()
            throw CaptureException(e.message, e)
        }
    }

    /** Ends the recording and keeps its file. */
    fun stop() = core.stop()
}
