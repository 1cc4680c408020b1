/*
 * An abstract per-source rule; CaptureBase.configure passes the requested size through adjustSize.
 */
package app.size

import android.util.Size

/** Fits a requested video size to what a source can deliver. */
abstract class SizeAdjuster {
    abstract val mode: Int
    abstract fun adjustSize(size: Size): Size
}
