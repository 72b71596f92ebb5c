/*
 * Checks Redact.tokens on text and on exceptions. Secret parameter values become REDACTED, and
 * null text becomes empty. A throwable is rebuilt with the same classes, messages and stack trace
 * down its cause chain, or it comes back as the same object when there is nothing to redact.
 */
package com.melderia.media

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.io.IOException

class RedactTest {
    @Test
    fun `redacts token parameters in text and in a whole cause chain`() {
        // Only the value after each secret name= is replaced, ending at & or at the end of the
        // text; x=1 stays.
        assertEquals("GET /a?API_KEY=REDACTED&x=1 #X-Plex-Token=REDACTED", Redact.tokens("GET /a?API_KEY=s3cr3t&x=1 #X-Plex-Token=p"))
        assertEquals("", Redact.tokens(null as String?))

        val error = IllegalStateException("load failed", IOException("GET http://h/?access_token=abc failed"))
        val redacted = Redact.tokens(error)
        assertEquals("java.lang.IllegalStateException: load failed", redacted.toString())
        assertEquals("java.io.IOException: GET http://h/?access_token=REDACTED failed", redacted.cause.toString())
        assertFalse(generateSequence(redacted) { it.cause }.any { "abc" in it.message.orEmpty() })
        assertEquals(error.stackTrace.toList(), redacted.stackTrace.toList())
    }

    @Test
    fun `an exception without tokens comes back as it is`() {
        val error = IOException("timeout", IOException("reset"))
        // This uses assertSame, not assertEquals, because a throwable with nothing to redact must
        // not be copied.
        assertSame(error, Redact.tokens(error))
    }
}
