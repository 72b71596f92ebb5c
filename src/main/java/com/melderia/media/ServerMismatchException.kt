package com.melderia.media

/**
 * Thrown when the server answering at a saved address is a different server than the one that was saved there.
 */
class ServerMismatchException(message: String, cause: Throwable? = null) : MediaSourceException(cause = cause, message = message)
