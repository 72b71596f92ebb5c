/*
 * Exercises the seek-preview and sidecar-subtitle helpers. For Jellyfin, they choose a trickplay
 * width, find a moment's tile and build its sheet URL; for Plex, they build a preview URL from a
 * part key. They also pick the subtitle files next to a video, read their language tags and choose
 * one by preference. The fixed set holds 100 tiles per sheet, so its 150 thumbnails fill one sheet
 * and half of another.
 */
package com.melderia.media

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SeekThumbsTest {
    private val set = TrickplaySet(intervalMs = 10000, columns = 10, rows = 10, count = 150, thumbWidth = 320, thumbHeight = 180)

    @Test
    fun `jellyfin trickplay picks a width, a tile and its sheet url`() {
        // Against a target of 300, 320 is chosen over 160 and 480; against 600, which is above
        // every width, the largest width, 480, is chosen.
        assertEquals(320, trickplayWidth(listOf(480, 160, 320), 300))
        assertEquals(480, trickplayWidth(listOf(480, 160, 320), 600))
        // Widths of zero or less are ignored, so a list of only those gives null.
        assertNull(trickplayWidth(listOf(0, -1)))
        // Time is in seconds: 1235 s at one tile per 10 s gives index 123, which is sheet 1, tile
        // 23, column 3, row 2, so x = 3 * 320 = 960 and y = 2 * 180 = 360.
        assertEquals(TrickplayTile(1, 960, 360, 320, 180), trickplayTile(set, 1235.0))
        // The key is form-encoded into the query, so a space becomes + and & becomes %26; the
        // base's trailing slash is not doubled.
        assertEquals(
            "http://jf:8096/Videos/abc/Trickplay/320/1.jpg?api_key=a+b%26c",
            jellyfinSheetUrl("http://jf:8096/", "abc", 320, 1, "a b&c"),
        )
    }

    @Test
    fun `trickplay clamps times to the set and rejects a malformed set`() {
        // 99999 s is past the last thumbnail, so the index clamps to 149: sheet 1, tile 49, column
        // 9, row 4.
        assertEquals(TrickplayTile(1, 320 * 9, 180 * 4, 320, 180), trickplayTile(set, 99999.0))
        // A negative time clamps to the first tile.
        assertEquals(TrickplayTile(0, 0, 0, 320, 180), trickplayTile(set, -5.0))
        // A zero column count, thumbnail count or thumbnail height makes the set malformed, and no
        // tile is given.
        assertNull(trickplayTile(set.copy(columns = 0), 10.0))
        assertNull(trickplayTile(set.copy(count = 0), 10.0))
        assertNull(trickplayTile(set.copy(thumbHeight = 0), 10.0))
    }

    @Test
    fun `plex seek preview from a part key`() {
        // The part id is the number after /library/parts/; a metadata key has none, so it gives
        // null.
        val part = plexPartId("/library/parts/4521/1700000000/file.mkv")
        assertEquals("4521", part)
        assertNull(plexPartId("/library/metadata/12"))
        // 12.3456 s becomes 12345 ms with the fraction cut off, and the / in the token is
        // percent-encoded.
        assertEquals(
            "http://plex:32400/library/parts/4521/indexes/sd/12345?X-Plex-Token=t%2Fk",
            plexPreviewUrl("http://plex:32400/", part!!, "sd", "t/k", 12.3456),
        )
    }

    @Test
    fun `sidecar subtitles next to a video`() {
        val folder = listOf(
            "Movie.2004.mkv", "Movie.2004.srt", "Movie.2004.eng.ass", "Movie.2004.en.vtt", "Movie.2004.txt",
            "Movie.2004.idx", "Movie.2004.sub", "Movie.2004.fre.sub", "Movie.2004.director.cut.srt", "Other.srt",
        )
        // These are kept in folder order. The .txt and the video itself are not subtitles. The
        // untagged .sub is dropped because its .idx exists. director.cut is not a language tag,
        // and Other.srt has a different base name.
        assertEquals(
            listOf("Movie.2004.srt", "Movie.2004.eng.ass", "Movie.2004.en.vtt", "Movie.2004.idx", "Movie.2004.fre.sub"),
            subtitleSiblings("Movie.2004.mkv", folder),
        )
        // Base name and extension are compared without regard to case, and a two-letter tag is
        // accepted.
        assertTrue(sidecarMatches("Movie.2004.mkv", "MOVIE.2004.PT.SRT"))
        assertFalse(sidecarMatches("Movie.2004.mkv", "Movie.2004.en1.srt"))
        assertFalse(sidecarMatches("Movie.2004.mkv", "Movie.2004.en.sub"))
        assertEquals("fre", sidecarLanguage("Movie.fre.srt"))
        assertNull(sidecarLanguage("Movie.srt"))
        // A tag with a region such as pt-br is not read as a language.
        assertNull(sidecarLanguage("Movie.pt-br.srt"))
        // Text codecs count, image-based PGS does not, and a missing codec is false.
        assertTrue(isTextSubtitleCodec("SubRip"))
        assertFalse(isTextSubtitleCodec("hdmv_pgs_subtitle"))
        assertFalse(isTextSubtitleCodec(null))

        val subs = listOf(ExternalSubtitle("M.srt"), ExternalSubtitle("M.fre.srt", "fre"), ExternalSubtitle("M.eng.srt", "eng"))
        // The preferences are split on commas, trimmed and compared without case. The empty first
        // item is skipped, and EN matches the three-letter eng; in the next case de finds nothing,
        // so fr picks fre.
        assertEquals(subs[2], preferredSidecar(subs, " , EN"))
        assertEquals(subs[1], preferredSidecar(subs, "de,fr"))
    }

    @Test
    fun `preferred sidecar falls back to the first, and to null for none`() {
        val subs = listOf(ExternalSubtitle("M.srt"), ExternalSubtitle("M.fre.srt", "fre"))
        // With no preferred language present, or no preferences at all, the first sidecar is
        // chosen; an empty list gives null.
        assertEquals(subs[0], preferredSidecar(subs, "ja"))
        assertEquals(subs[0], preferredSidecar(subs, ""))
        assertNull(preferredSidecar(emptyList(), "en"))
    }

    @Test
    fun `a vobsub sub is dropped when its idx exists, and an idx kept only with its sub`() {
        // An .idx keeps its .sub pair out of the list even when the case differs; an .idx alone is
        // dropped, while a .sub alone stays.
        assertEquals(listOf("V.idx"), subtitleSiblings("V.mkv", listOf("V.idx", "V.SUB")))
        assertEquals(emptyList<String>(), subtitleSiblings("V.mkv", listOf("V.idx")))
        assertEquals(listOf("V.sub"), subtitleSiblings("V.mkv", listOf("V.sub")))
    }
}
