/*
 * Runs AniListClient against the local AniListStandIn loaded from stubs/anilist.json, and against
 * bare MockWebServer replies for error statuses. Each test gets a fresh server, which is shut down
 * afterwards, and a client whose clock is fixed at 1_000_000 ms, so token expiries are exact.
 * Sign-in works as the app's does: a redirect carrying the token is handed to parseFragment and
 * the result is stored in tokens.
 */
package com.melderia.media.anilist

import com.melderia.media.MediaSourceException
import com.melderia.media.stubs.AniListStandIn
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AniListClientTest {
    private val standIn = AniListStandIn(File("stubs/anilist.json"))
    /**
     * With now fixed, an expiry is 1_000_000 plus expires_in seconds times 1000.
     */
    private val client = AniListClient("4242", apiUrl = standIn.url, now = { 1_000_000L })

    @AfterEach
    fun stop() = standIn.close()

    private fun signIn() {
        client.tokens = client.parseFragment("http://127.0.0.1:47822/anilist-callback#access_token=tok-mika-7f3a&token_type=Bearer")
    }

    @Test
    fun `signs in from the redirect and reads the viewer`() = runBlocking {
        // The implicit grant asks for response_type=token and sends only the client id.
        assertEquals("https://anilist.co/api/v2/oauth/authorize?client_id=4242&response_type=token", client.authorizeUrl())
        // The query before the fragment is ignored, and 3600 s gives 1_000_000 + 3_600_000 =
        // 4_600_000.
        val tokens = client.parseFragment("${AniListClient.CALLBACK_URL}?x=1#access_token=tok-mika-7f3a&token_type=Bearer&expires_in=3600")
        assertEquals(AniListTokens("tok-mika-7f3a", 4_600_000L), tokens)
        client.tokens = tokens
        val account = client.viewer()
        assertEquals(7, account.userId)
        assertEquals("mika", account.userName)
        assertEquals(AniListScoreFormat.POINT_100, account.scoreFormatEnum)
        assertEquals(tokens, account.tokens)
    }

    @Test
    fun `the redirect is read from a query or a bare fragment, and needs a token`() {
        // With no # the query part is read, + decodes to a space, and an unreadable expires_in
        // falls back to 365 days past now.
        assertEquals(AniListTokens("a b", 1_000_000L + 365L * 24 * 3600 * 1000), client.parseFragment("cb?access_token=a+b&expires_in=soon"))
        // Text with no ? or # is read whole as the parameters, in any order.
        assertEquals("xyz", client.parseFragment("token_type=Bearer&access_token=xyz")?.accessToken)
        // An empty access_token, or a redirect that carries only an error, gives null.
        assertNull(client.parseFragment("http://cb/#access_token=&expires_in=60"))
        assertNull(client.parseFragment("http://cb/#error=access_denied"))
    }

    @Test
    fun `a rejected token signs out and fires onExpired`() = runBlocking {
        var expired = 0
        client.onExpired = { expired++ }
        // The server knows no user with this token, so it answers 401.
        client.tokens = AniListTokens("revoked", 0L)
        // A 401 on a signed-in client clears tokens and calls onExpired exactly once.
        val error = assertThrows<MediaSourceException> { runBlocking { client.viewer() } }
        assertEquals(401, error.httpStatus)
        assertNull(client.tokens)
        assertEquals(1, expired)
        // Signed out, a call that needs a token fails before it reaches the server.
        val before = standIn.server.requestCount
        assertThrows<MediaSourceException> { runBlocking { client.myList(7, AniListStatus.CURRENT) } }
        assertEquals(before, standIn.server.requestCount)
    }

    @Test
    fun `error answers keep the session of an anonymous caller and carry their message`() = runBlocking {
        MockWebServer().use { server ->
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            // The three replies are served in order, one to each of the searches below.
            server.enqueue(MockResponse().setResponseCode(401))
            server.enqueue(MockResponse().setResponseCode(429))
            server.enqueue(MockResponse().setBody("""{"errors":[{"message":"Validation error"}],"data":null}"""))
            var expired = false
            val anonymous = AniListClient("4242", apiUrl = server.url("/").toString()).apply { onExpired = { expired = true } }
            assertEquals(401, assertThrows<MediaSourceException> { runBlocking { anonymous.search("starry") } }.httpStatus)
            // An anonymous caller has no session to drop, so a 401 leaves onExpired uncalled.
            assertFalse(expired)
            // 429 gives a fixed busy message with the status in brackets.
            assertEquals("AniList is busy; trying again later (429)", assertThrows<MediaSourceException> { runBlocking { anonymous.search("starry") } }.message)
            // An answer with HTTP 200 that carries GraphQL errors still fails, and the first
            // error's message becomes the exception message.
            assertEquals("Validation error", assertThrows<MediaSourceException> { runBlocking { anonymous.search("starry") } }.message)
        }
    }

    @Test
    fun `searches the catalog and reads an anime with its relations`() = runBlocking {
        // The search text is trimmed. The server returns every anime whose titles contain both
        // words, in the data file's order.
        val found = client.search("  starry expedition ")
        assertEquals(listOf(101, 102, 103, 104, 105), found.map { it.id })
        val first = found.first()
        assertEquals("Hoshizora Tanken", first.title)
        assertEquals("Starry Expedition", first.englishTitle)
        assertEquals(listOf("Starry Exp"), first.synonyms)
        assertEquals(5101, first.idMal)
        assertEquals(2019, first.seasonYear)
        // Before sign-in no caller exists, so listEntry is null.
        assertNull(first.listEntry)
        // limit caps the results, here to 1.
        assertEquals(listOf(101), client.search("starry", limit = 1).map { it.id })

        val season1 = client.anime(101)
        assertEquals(listOf("SEQUEL" to 102), season1.relations.map { it.relationType to it.media.id })
        signIn()
        val season3 = client.anime(104)
        // Relations come in the data file's order, as relationType and the related id.
        assertEquals(listOf("PREQUEL" to 103, "SEQUEL" to 105), season3.relations.map { it.relationType to it.media.id })
        // Once signed in, the user's own entry is filled in: progress 1, watching.
        assertEquals(1, season3.listEntry?.progress)
        assertEquals(AniListStatus.CURRENT, season3.listEntry?.statusValue)
    }

    @Test
    fun `a too-short search stays local and an unknown anime fails`() = runBlocking {
        // " a " is too short after trimming, so it gives an empty list without sending a request;
        // the count of 0 relies on this test's fresh server.
        assertEquals(emptyList<AniListAnime>(), client.search(" a "))
        assertEquals(0, standIn.server.requestCount)
        // For an unknown id the server answers a null Media, which the client reports as a 404.
        val error = assertThrows<MediaSourceException> { runBlocking { client.anime(999) } }
        assertEquals(404, error.httpStatus)
    }

    @Test
    fun `saves, lists, deletes and restores a list entry`() = runBlocking {
        signIn()
        val saved = client.saveEntry(102, AniListUpdate(status = AniListStatus.COMPLETED, score = 85.0, progress = 13, completedAt = AniListDate(2020, 12)))
        // The repeat count defaults to 0, and the day that was left out of completedAt comes back
        // null.
        assertEquals(AniListEntryStatus(saved.id, "COMPLETED", 85.0, 13, 0, null, AniListDate(2020, 12, null)), saved)
        val completed = client.myList(7, AniListStatus.COMPLETED)
        // The completed list holds the newly saved 102 plus 200 from the data file; it is sorted
        // because the order is not part of the contract.
        assertEquals(listOf(102, 200), completed.map { it.id }.sorted())
        assertEquals(saved, completed.first { it.id == 102 }.listEntry)

        // single() needs exactly one watching entry in the data file.
        val watching = client.myList(7, AniListStatus.CURRENT).single().listEntry!!
        client.deleteEntry(watching.id)
        assertEquals(emptyList<AniListAnime>(), client.myList(7, AniListStatus.CURRENT))
        // restoring turns the deleted entry's fields into an update, so the new entry equals the
        // old one except for the fresh id the server gives it.
        val restored = client.saveEntry(104, AniListUpdate.restoring(watching))
        assertEquals(watching.copy(id = restored.id), restored)
        assertEquals(restored, client.anime(104).listEntry)
    }

    @Test
    fun `score formats and statuses read and show as AniList names them`() {
        // parse ignores case, and POINT_100 shows the score as a whole number out of 100.
        assertEquals("85 / 100", AniListScoreFormat.parse("point_100").format(85.0))
        assertEquals("8.5 / 10", AniListScoreFormat.POINT_10_DECIMAL.format(8.5))
        // 2.9 shows as 2 of 3, not rounded up to 3.
        assertEquals(":| (2/3)", AniListScoreFormat.POINT_3.format(2.9))
        // A score of 0 reads as no score in any format.
        assertEquals("No score", AniListScoreFormat.POINT_5.format(0.0))
        // An unknown name falls back to POINT_10.
        assertEquals(AniListScoreFormat.POINT_10, AniListScoreFormat.parse("STARS"))
        assertEquals(AniListStatus.REPEATING, AniListStatus.parse("repeating"))
        assertNull(AniListStatus.parse(null))
        // Every status's api name parses back to that status.
        assertTrue(AniListStatus.entries.all { AniListStatus.parse(it.api) == it })
    }
}
