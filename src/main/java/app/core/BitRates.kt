package app.core

/** Rate conversions between the capture settings and the encoder. */
object BitRates {
    /** Turns the settings' rate in kbit/s into the bit/s that the encoder takes. */
    fun fromKbps(kbps: Int): Int = kbps * 1000
}
