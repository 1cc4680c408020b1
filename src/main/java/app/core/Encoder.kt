/*
 * Configures one MediaRecorder from the settings, in the order the recorder demands, ending with
 * prepare, so inputSurface can be handed to a source before start. CaptureCore then calls start,
 * stop and release in that order.
 */
package app.core

import android.media.MediaRecorder
import android.view.Surface
import app.config.CaptureConfig
import app.source.AudioSource
import java.io.File

/**
 * The [MediaRecorder] behind one recording: H.264 video drawn into [inputSurface], and AAC from
 * [audio] when there is one, into an MP4 file. It is prepared as soon as it is made.
 */
// MediaRecorder(Context) needs Android 12, and the core has no context.
@Suppress("DEPRECATION")
class Encoder(config: CaptureConfig, bitRate: Int, audio: AudioSource?) {
    private val recorder = MediaRecorder()
    val output: File = config.output

    init {
        // MediaRecorder takes its sources before the format, and the encoders after it.
        audio?.let { recorder.setAudioSource(it.input) }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        audio?.let { recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC) }
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        // With no size in the settings, setVideoSize is skipped and the recorder keeps its own
        // default size.
        config.videoSize?.let { recorder.setVideoSize(it.width, it.height) }
        recorder.setVideoFrameRate(FRAME_RATE)
        recorder.setVideoEncodingBitRate(bitRate)
        recorder.setOutputFile(output.path)
        recorder.prepare()
    }

    /** Where the source draws the frames; it exists once the recorder is prepared. */
    val inputSurface: Surface get() = recorder.surface

    fun start() = recorder.start()

    fun stop() = recorder.stop()

    /**
     * Frees the recorder; CaptureCore calls it after stop even when stop threw.
     */
    fun release() = recorder.release()

    private companion object {
        const val FRAME_RATE = 30
    }
}
