// The library's short example: starts the stand-ins from stubs/ and runs each part through the library's own
// classes. Run it with `mvn -B -q test-compile exec:java` from the project's root.
package com.melderia.media.example

import com.melderia.media.EpisodeInfo
import com.melderia.media.anilist.AniListClient
import com.melderia.media.anilist.AniListMatcher
import com.melderia.media.anilist.AniListStatus
import com.melderia.media.anilist.AniListUpdate
import com.melderia.media.stubs.AniListStandIn
import com.melderia.media.stubs.OpenSubtitlesStandIn
import com.melderia.media.stubs.SubdlStandIn
import com.melderia.media.subtitles.OpenSubtitlesHash
import com.melderia.media.subtitles.SubtitleSearchClient
import com.melderia.media.subtitles.SubtitleSearchQuery
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * runBlocking lets main call the clients' suspending methods in turn; use shuts each local server
 * down when its block ends, even after an exception.
 */
fun main() = runBlocking {
    AniListStandIn(File("stubs/anilist.json")).use { aniList ->
        val client = AniListClient("example", apiUrl = aniList.url)
        // The token is read from the fragment after the callback address; expires_in=3600 sets the
        // expiry one hour past the client's clock.
        client.tokens = client.parseFragment("${AniListClient.CALLBACK_URL}#access_token=tok-mika-7f3a&token_type=Bearer&expires_in=3600")
        // viewer is a signed-in call, so the tokens must be set first.
        val account = client.viewer()
        println("Signed in to AniList as ${account.userName} (#${account.userId}), scores in ${account.scoreFormat}")

        val label = EpisodeInfo("Starry Expedition", season = 3, episode = 14)
        // error throws an IllegalStateException when match finds nothing, which ends the run.
        val match = AniListMatcher(client).match(label) ?: error("no match for $label")
        println("S${label.season}E${label.episode} of ${label.seriesName} is ${match.anime.title}, episode ${match.episode} (sure: ${match.sure})")

        // progress is set to the matched episode, which is counted within the matched entry rather
        // than within the player's season.
        val entry = client.saveEntry(match.anime.id, AniListUpdate(status = AniListStatus.CURRENT, progress = match.episode))
        println("Saved: ${entry.statusValue?.label}, progress ${entry.progress}, score ${account.scoreFormatEnum.format(entry.score)}")
    }

    OpenSubtitlesStandIn(File("stubs/opensubtitles.json")).use { openSubtitles ->
        SubdlStandIn(File("stubs/subdl.json")).use { subdl ->
            val video = File.createTempFile("Starry.Expedition.S03E14.", ".mkv").apply { deleteOnExit() }
            // This writes 128 KiB of a repeating byte pattern, more than the 64 KiB the hash
            // needs; a smaller file would hash to null.
            video.writeBytes(ByteArray(128 * 1024) { (it % 251).toByte() })
            val hash = OpenSubtitlesHash.compute(video.path)
            println("OpenSubtitles hash of ${video.name}: $hash")

            val subtitles = SubtitleSearchClient(
                "os-test-key", "sd-test-key",
                openSubtitlesBaseUrl = openSubtitles.url,
                subdlApiBaseUrl = subdl.apiUrl,
                subdlDownloadBaseUrl = subdl.downloadUrl,
            )
            val results = subtitles.search(SubtitleSearchQuery("Starry Expedition", "en", hash, video.name, season = 3, episode = 14))
            results.forEach { println("  ${it.provider} ${it.releaseName} (${it.downloads} downloads, exact hash: ${it.exactHashMatch})") }
            // Results come back with exact hash matches first and then by downloads, so first() is
            // the best one; first() throws if nothing was found.
            val best = subtitles.download(results.first())
            println("Downloaded ${best.fileName}: ${best.bytes.decodeToString().lines().first()}")
        }
    }
}
