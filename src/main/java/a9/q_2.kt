package a9

/** Rate conversions between the capture settings and the encoder. */
object q_2 {
    /** Turns the settings' rate in kbit/s into the bit/s that the encoder takes. */
    fun e(kbps: Int): Int = kbps * 1000
}
