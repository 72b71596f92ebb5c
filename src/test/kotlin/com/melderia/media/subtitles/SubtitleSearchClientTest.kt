/*
 * Drives SubtitleSearchClient against local OpenSubtitles and Subdl servers, each loaded from its
 * JSON file under stubs and shut down after every test. Clients are built with test keys. A key of
 * "revoked" makes that provider fail, so one or both providers can be made to fail, and an empty
 * key is refused. The tests cover sign-in, merged and sorted search, downloads of plain files and
 * zip archives, the download-limit error, and the language codes sent to Subdl.
 */
package com.melderia.media.subtitles

import com.melderia.media.MediaSourceException
import com.melderia.media.stubs.OpenSubtitlesStandIn
import com.melderia.media.stubs.SubdlStandIn
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SubtitleSearchClientTest {
    private val openSubtitles = OpenSubtitlesStandIn(File("stubs/opensubtitles.json"))
    private val subdl = SubdlStandIn(File("stubs/subdl.json"))
    /**
     * The query carries a hash, so OpenSubtitles results can be flagged as exact hash matches.
     */
    private val query = SubtitleSearchQuery("Starry Expedition", "en", movieHash = "bf7b30eba75ef876", season = 3, episode = 14)

    private fun client(osKey: String = "os-test-key", subdlKey: String = "sd-test-key", osUrl: String = openSubtitles.url) =
        SubtitleSearchClient(osKey, subdlKey, openSubtitlesBaseUrl = osUrl, subdlApiBaseUrl = subdl.apiUrl, subdlDownloadBaseUrl = subdl.downloadUrl)

    @AfterEach
    fun stop() {
        openSubtitles.close()
        subdl.close()
    }

    @Test
    fun `signs in and searches both providers, exact hash first, then by downloads`() = runBlocking {
        val client = client()
        // The username is trimmed, and the token is kept on the client for later requests.
        val account = client.loginOpenSubtitles(" mika ", "hunter2")
        assertEquals("mika", account.username)
        assertEquals(account.token, client.openSubtitlesToken)
        val results = client.search(query)
        // The exact-hash result comes first, the rest follow by downloads, and each id is prefixed
        // by its provider.
        assertEquals(
            listOf("os:7002", "os:7001", "sd:/subtitle/4410-8801.zip", "sd:/subtitle/4410-8802.zip"),
            results.map { it.id },
        )
        assertTrue(results[0].exactHashMatch)
        assertEquals(SubtitleProviderKind.SUBDL, results[2].provider)
        assertEquals("Starry.Expedition.S03E14.WEB.Fansub", results[2].releaseName)
        assertTrue(results.all { it.language == "en" })
        // takeRequest hands back requests in arrival order, so the second one is the search, which
        // must send the token as a Bearer header.
        openSubtitles.server.takeRequest() // the login
        assertEquals("Bearer ${account.token}", openSubtitles.server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun `a wrong password, a failing provider and missing keys`() = runBlocking<Unit> {
        // A rejected login keeps the 401 status but gets a fixed message.
        val error = assertThrows<MediaSourceException> { runBlocking { client().loginOpenSubtitles("mika", "wrong") } }
        assertEquals("Wrong OpenSubtitles username or password", error.message)
        assertEquals(401, error.httpStatus)
        // One provider failing still gives the other's results; both failing gives the error.
        assertTrue(client(subdlKey = "revoked").search(query).all { it.provider == SubtitleProviderKind.OPENSUBTITLES })
        assertEquals(listOf(SubtitleProviderKind.SUBDL), client(osKey = "revoked").search(query).map { it.provider }.distinct())
        val both = assertThrows<MediaSourceException> { runBlocking { client("revoked", "revoked").search(query) } }
        // With both providers failing, the error carries their 403.
        assertEquals(403, both.httpStatus)
        // With both keys empty, search throws; login needs an OpenSubtitles key.
        assertThrows<MediaSourceException> { runBlocking { client("", "").search(query) } }
        assertThrows<MediaSourceException> { runBlocking { client(osKey = "").loginOpenSubtitles("mika", "hunter2") } }
    }

    @Test
    fun `downloads a subtitle file and the best subtitle of a zip`() = runBlocking {
        val client = client()
        // The language "all" brings in the French result os:7003 as well.
        val results = client.search(query.copy(language = "all"))
        val french = client.download(results.first { it.id == "os:7003" })
        // A plain file keeps the result's file name and language.
        assertEquals("Starry.Expedition.S03E14.fr.srt", french.fileName)
        assertEquals("fr", french.language)
        assertEquals("1\n00:00:01,000 --> 00:00:03,000\nLa comète est de retour.\n", french.bytes.decodeToString())

        val zipped = client.download(results.first { it.id == "sd:/subtitle/4410-8801.zip" })
        // From a zip, the subtitle file inside is picked, here an .ass file.
        assertEquals("Starry.Expedition.S03E14.ass", zipped.fileName)
        assertEquals("[Script Info]\nTitle: Starry Expedition S03E14\n", zipped.bytes.decodeToString())
        // This zip holds no subtitle file, so the download fails with its own message.
        val notes = assertThrows<MediaSourceException> { runBlocking { client.download(results.first { it.id.endsWith("8802.zip") }) } }
        assertEquals("No subtitle file found inside the archive", notes.message)
    }

    @Test
    fun `download limits and Subdl language codes`() = runBlocking {
        MockWebServer().use { server ->
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            // A 406 from the download endpoint is reported as the daily limit, with a hint to sign
            // in.
            server.enqueue(MockResponse().setResponseCode(406))
            val result = SubtitleSearchResult("os:1", SubtitleProviderKind.OPENSUBTITLES, "R", "en", "srt", fileId = 1)
            val error = assertThrows<MediaSourceException> { runBlocking { client(osUrl = server.url("/").toString()).download(result) } }
            assertEquals("OpenSubtitles daily download limit reached (sign in under Settings for more)", error.message)
        }
        // Brazilian Portuguese gets its own code with the region first. Other regions, even zh-tw,
        // are dropped, and the code is upper-cased.
        assertEquals("BR_PT", SubtitleSearchClient.subdlLangCode("pt-BR"))
        assertEquals("ZH", SubtitleSearchClient.subdlLangCode("zh-tw"))
        assertEquals("EN", SubtitleSearchClient.subdlLangCode("en-US"))
    }
}
