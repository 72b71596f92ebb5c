package com.melderia.media

/**
 * Open so specific source failures can subclass it; httpStatus (the HTTP status a server answered with) defaults to null.
 */
open class MediaSourceException(
    message: String,
    val httpStatus: Int? = null,
    cause: Throwable? = null
) : Exception(message, cause)
