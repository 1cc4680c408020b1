/*
 * Records the screen, with optional microphone audio, by joining a ScreenSource to CaptureBase.
 * startWith runs prepare, which applies any settings bit rate to the shared CaptureCore, and then
 * startSuspend. startSuspend gives the encoder's input surface to the screen source before the
 * base start runs.
 */
package app.screen

import android.content.Context
import app.capture.CaptureBase
import app.core.BitRates
import app.core.CaptureCore
import app.errors.CaptureException
import app.events.ErrorCallback
import app.events.EventSink
import app.options.CaptureOptions
import app.permission.ProjectionPermission
import app.recorder.Recorder
import app.source.AudioSource

/**
 * The screen recorder. It builds on [CaptureBase] with:
 *
 *   - [ScreenSource], where the pictures come from (the screen, not a camera), and
 *   - an optional [AudioSource], the microphone.
 */
class ScreenRecorder private constructor(
    context: Context,
    private val core: CaptureCore,
    private val screen: ScreenSource,
    audio: AudioSource?,
    errorCallback: ErrorCallback?
) : CaptureBase(context, audio, screen, CaptureOptions(null, null, false), core, errorCallback), Recorder {

    private var eventSink: EventSink? = null

    constructor(
        context: Context,
        withAudio: Boolean,
        errorCallback: ErrorCallback?
    ) : this(context, CaptureCore(), ScreenSource(context), if (withAudio) AudioSource() else null, errorCallback)

    init {
        // Passes the base's error callback on, so a projection stopped from outside is reported
        // through it.
        screen.errorCallback = this.errorCallback
    }

    /**
     * The screen source's 0..1 share of time spent swapping frames, not a frame rate.
     */
    val fps: Float get() = screen.fps

    override suspend fun prepare(overlayPreviewAsset: String?) {
        val original = settings
        // With no settings, the core's rates are left unchanged.
        if (original != null) core.setRates(BitRates.fromKbps(original.rate))
        core.prepare(overlayPreviewAsset)
    }

    @Throws(CaptureException::class)
    override suspend fun startWith(overlayPreviewAsset: String?) {
        prepare(overlayPreviewAsset)
        startSuspend()
    }

    @Throws(CaptureException::class)
    override suspend fun startSuspend() {
        // ScreenSource.start rejects a null encoder surface, so the surface is set before the base
        // start.
        screen.encoderSurface = encoder?.inputSurface
        super.startSuspend()
    }

    override fun cancel() {
        core.cancel()
    }

    override fun setEventSink(sink: EventSink?) {
        eventSink = sink
        core.setEventSink(sink)
    }

    fun setPermission(permission: ProjectionPermission?) {
        screen.setPermission(permission)
    }
}
