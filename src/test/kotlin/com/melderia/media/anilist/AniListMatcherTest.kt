/*
 * Checks AniListMatcher against the franchise data of the local AniListStandIn. A player's season
 * and episode numbers map onto AniList entries and an episode within them, and a saved mapping's
 * offset is carried through sequels. The signed-in user's watching list settles ambiguous
 * readings. One server is shared by two clients: one without tokens, and one with a token that
 * never expires. It also checks the grouping of a sequel chain into seasons and the title scores.
 */
package com.melderia.media.anilist

import com.melderia.media.EpisodeInfo
import com.melderia.media.mal.MalMapping
import com.melderia.media.stubs.AniListStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AniListMatcherTest {
    private val standIn = AniListStandIn(File("stubs/anilist.json"))
    private val anonymous = AniListClient("4242", apiUrl = standIn.url)
    private val signedIn = AniListClient("4242", apiUrl = standIn.url).apply { tokens = AniListTokens("tok-mika-7f3a", Long.MAX_VALUE) }

    @AfterEach
    fun stop() = standIn.close()

    /**
     * Reduces a match to (id, episode, sure), or null when there is none, so expected results fit
     * on one line.
     */
    private fun match(client: AniListClient, info: EpisodeInfo, saved: MalMapping? = null) =
        runBlocking { AniListMatcher(client).match(info, saved) }?.let { Triple(it.anime.id, it.episode, it.sure) }

    @Test
    fun `a later season's label lands on its entry and episode`() = runBlocking {
        // The bracketed year in the name does not stop the match; season 3 episode 14 lands on 105
        // as its episode 2.
        val match = AniListMatcher(signedIn).match(EpisodeInfo("Starry Expedition (2019)", season = 3, episode = 14))!!
        assertEquals(105, match.anime.id)
        assertEquals(2, match.episode)
        assertEquals(true, match.sure)
        // The franchise's main series first, then the other search results.
        assertEquals(listOf(101, 102, 104, 105, 103), match.candidates.map { it.id })
    }

    @Test
    fun `a saved mapping counts its offset through the sequels, or back from the start`() {
        // 40 - 24 = 16 within 104, which runs on into its sequel 105 as episode 4.
        assertEquals(Triple(105, 4, true), match(anonymous, EpisodeInfo("x", episode = 40), MalMapping(104, offset = 24)))
        // 20 - 24 is negative, so 20 is counted from the chain's first entry instead, which lands
        // on 102 episode 9.
        assertEquals(Triple(102, 9, true), match(anonymous, EpisodeInfo("x", episode = 20), MalMapping(104, offset = 24)))
    }

    @Test
    fun `an episode beyond the chain, a season beyond the groups, or no episode`() {
        // An episode past the end of the chain keeps the first entry and the player's own number,
        // and the match is marked unsure.
        assertEquals(Triple(200, 30, false), match(anonymous, EpisodeInfo("Kitchen Ghosts", episode = 30)))
        // A season beyond the groups falls back to the first entry with the episode unchanged, and
        // the match is unsure.
        assertEquals(Triple(101, 3, false), match(anonymous, EpisodeInfo("Starry Expedition", season = 5, episode = 3)))
        // Without an episode there is nothing to map, so the result is null.
        assertNull(match(anonymous, EpisodeInfo("Starry Expedition", season = 3)))
    }

    @Test
    fun `the watching list settles an ambiguous reading`() {
        // Season 3 episode 27 reads as 105 episode 15 within the season, or as 104 episode 2 counted from the start.
        val label = EpisodeInfo("Starry Expedition", season = 3, episode = 27)
        // The signed-in user is watching 104, so that reading wins and is sure; the anonymous
        // client takes the in-season reading and is unsure.
        assertEquals(Triple(104, 2, true), match(signedIn, label))
        assertEquals(Triple(105, 15, false), match(anonymous, label))
    }

    @Test
    fun `season groups and title scores`() {
        fun anime(id: Int, title: String, year: Int? = null, format: String = "TV") =
            AniListAnime(id, title = title, seasonYear = year, format = format, episodes = 12)
        val chain = listOf(anime(1, "Show"), anime(2, "Show Season 2"), anime(3, "Show Season 2 Part 2"), anime(4, "Show Season 3"))
        // A Part 2 joins the season before it, while each plain title or Season N starts a new
        // group.
        assertEquals(listOf(listOf(1), listOf(2, 3), listOf(4)), AniListMatcher.groups(chain).map { g -> g.map { it.id } })

        // Case and punctuation are ignored, so equal words score 1.0.
        assertEquals(1.0, AniListMatcher.titleScore("Starry: Expedition!", anime(1, "starry expedition"), null))
        assertEquals(0.92, AniListMatcher.titleScore("Starry Expedition", anime(1, "Starry Expedition Season 2"), null), 1e-9)
        // The same film scores 0.88 when its year is unknown against a wanted 2021, and 0.96 when
        // the years match.
        assertEquals(0.88, AniListMatcher.titleScore("Starry Expedition", anime(1, "Starry Expedition Movie", format = "MOVIE"), 2021), 1e-9)
        assertEquals(0.96, AniListMatcher.titleScore("Starry Expedition", anime(1, "Starry Expedition Movie", 2021, "MOVIE"), 2021), 1e-9)
        assertEquals(0.425, AniListMatcher.titleScore("Starry Voyage", anime(1, "Starry Expedition", 2021), 2021), 1e-9)
        // A query with no letters or digits scores 0.
        assertEquals(0.0, AniListMatcher.titleScore(" ?! ", anime(1, "Starry"), null))
    }
}
