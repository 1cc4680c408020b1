/*
 * Declares a picture source: an encoder surface or buffers to read, a sizer for the video size,
 * and start, stop and dispose.
 */
package app.source

import android.view.Surface
import app.frames.FrameResult
import app.size.SizeAdjuster
import java.nio.ByteBuffer

/** Where the pictures come from, configured with [C]. */
interface FrameSource<C> {
    /** Where a surface source draws its frames. */
    var encoderSurface: Surface?
    val timestampOffset: Long
    val isSurfaceInput: Boolean
    fun applyConfig(config: C)
    fun getSizer(): SizeAdjuster
    fun readBuffer(buffer: ByteBuffer): FrameResult
    fun start()
    fun stop()
    fun dispose()
}
