package app.options

import android.util.Size

/** Camera options; a source that is not a camera passes none. */
class CaptureOptions(val cameraId: String?, val previewSize: Size?, val mirror: Boolean)
