/*
 * Redacts token query parameters from text and exception chains; tokens(Throwable) checks at most
 * eight causes, returns the error unchanged if none match, otherwise has copy rebuild the chain.
 */
package com.melderia.media

object Redact {
    private val tokenParams = Regex(
        "(?i)\\b(api_key|apikey|x-plex-token|access_token)=[^&\\s\"'#<>]+"
    )
    private const val MAX_CAUSES = 8

    /**
     * "$1" keeps the parameter name, so "?api_key=abc&x=1" becomes "?api_key=REDACTED&x=1"; null
     * yields "".
     */
    fun tokens(text: String?): String = text?.replace(tokenParams, "$1=REDACTED").orEmpty()

    fun tokens(error: Throwable): Throwable {
        val hit = generateSequence(error) { it.cause }
            .take(MAX_CAUSES)
            .any { tokenParams.containsMatchIn(it.message.orEmpty()) }
        return if (!hit) error else copy(error, 0)
    }

    // Rebuilds the cause chain with redacted messages, keeping the original stack traces.
    private fun copy(error: Throwable, depth: Int): Throwable {
        // The depth cap and self-cause check bound recursion on long or self-referencing chains.
        val rebuiltCause = error.cause?.takeIf { depth < MAX_CAUSES && it !== error }
            ?.let { copy(it, depth + 1) }
        return RedactedException("${error.javaClass.name}: ${tokens(error.message)}", rebuiltCause)
            .apply {
                stackTrace = error.stackTrace
            }
    }

    private class RedactedException(
        message: String,
        cause: Throwable?
    ) : Exception(message, cause) {
        /**
         * The message already begins with the original class name, so logs show that name instead
         * of RedactedException.
         */
        override fun toString(): String = message.orEmpty()
    }
}
