package app.errors

/** A recording that could not be set up, started or kept going. */
class CaptureException(message: String?, cause: Throwable? = null) : Exception(message, cause)
