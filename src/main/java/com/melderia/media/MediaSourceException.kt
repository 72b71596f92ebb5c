package com.melderia.media

/**
 * Open so specific source failures can subclass it; httpCode defaults to null.
 */
open class MediaSourceException(
    message: String,
    val httpCode: Int? = null,
    cause: Throwable? = null
) : Exception(message, cause)
