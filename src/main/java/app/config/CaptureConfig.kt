package app.config

import android.util.Size
import java.io.File

/** What to record: the video size, the video bit rate in kbit/s and the output file. */
data class CaptureConfig(val videoSize: Size?, val rate: Int, val output: File)
