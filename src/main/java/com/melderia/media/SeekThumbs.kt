package com.melderia.media

import java.net.URLEncoder

/** Compute the tile for a playback [seconds], or `null` if the set is malformed or empty. Pure. */
fun trickplayTile(set: TrickplaySet, seconds: Double): TrickplayTile? {
    // These guards keep the division and modulo from hitting zero. They also keep coerceIn from
    // getting an empty range (0, -1), which throws.
    if (set.intervalMs <= 0 || set.columns <= 0 || set.rows <= 0 || set.count <= 0) return null
    if (set.thumbWidth <= 0 || set.thumbHeight <= 0) return null
    // Clamping keeps seconds past the end on the last tile, and negative times on the first. With
    // intervalMs 10000 and 125.4 seconds, the index is 12 (12.54 truncated).
    val index = (maxOf(seconds, 0.0) * 1000.0 / set.intervalMs).toInt().coerceIn(0, set.count - 1)
    val perSheet = set.columns * set.rows
    // With 10 columns and 10 rows, index 123 gives sheet 1, local 23, column 3 and row 2. The tile
    // then starts at x = 3 * thumbWidth and y = 2 * thumbHeight.
    val sheet = index / perSheet
    val local = index % perSheet
    val col = local % set.columns
    val row = local / set.columns
    return TrickplayTile(sheet, col * set.thumbWidth, row * set.thumbHeight, set.thumbWidth, set.thumbHeight)
}

/**
 * Pick a trickplay width from the positive [widths]: the smallest one that is at least [wantedWidth], else the
 * largest available; null when there is none. Pure.
 */
fun trickplayWidth(widths: Collection<Int>, wantedWidth: Int = 320): Int? {
    // For widths 480, 160 and 320 with wantedWidth 300, the result is 320. With 600 it is 480.
    val w = widths.filter { it > 0 }.sorted()
    return w.firstOrNull { it >= wantedWidth } ?: w.lastOrNull()
}

/**
 * A Jellyfin trickplay **sheet** image URL — the mosaic JPG for [sheet] at [width]
 * (`/Videos/{id}/Trickplay/{width}/{sheet}.jpg`), authenticated with [token] as `api_key`. Pure string build.
 */
fun jellyfinSheetUrl(server: String, itemId: String, width: Int, sheet: Int, token: String): String {
    val base = server.trimEnd('/')
    // Only the token is percent-encoded; URLEncoder turns a space into '+'. The ids are inserted
    // as given.
    val key = URLEncoder.encode(token, "UTF-8")
    return "$base/Videos/$itemId/Trickplay/$width/$sheet.jpg?api_key=$key"
}

/**
 * The Plex part id from a `partKey` (`/library/parts/{id}/...`), or null if [partKey] doesn't contain one. Pure.
 */
fun plexPartId(partKey: String): String? =
    Regex("""/library/parts/(\d+)""").find(partKey)?.groupValues?.get(1)

/**
 * A Plex seek-preview thumbnail URL for the frame at [seconds]: the part's preview index (`indexes/{indexId}`)
 * at the time offset in milliseconds, authenticated with [token]. Pure string build.
 */
fun plexPreviewUrl(server: String, partId: String, indexId: String, token: String, seconds: Double): String {
    val base = server.trimEnd('/')
    // Truncated, not rounded: 12.3456 seconds becomes 12345.
    val ms = (maxOf(seconds, 0.0) * 1000.0).toLong()
    val key = URLEncoder.encode(token, "UTF-8")
    return "$base/library/parts/$partId/indexes/$indexId/$ms?X-Plex-Token=$key"
}

/** Text subtitle file extensions accepted as sidecars. */
val SUBTITLE_EXTENSIONS: Set<String> = setOf("srt", "ass", "ssa", "vtt")

/**
 * The sibling subtitle files in [folderNames] that belong to the media file [videoName], by the same-stem sidecar
 * convention: a file whose name is the video's stem plus a subtitle extension (`Movie.2004.srt` for
 * `Movie.2004.mkv`), or the same with one short letters-only language tag inserted before the extension
 * (`Movie.2004.eng.srt`, `Movie.2004.en.srt`). VobSub `.idx` files are kept only when their `.sub` exists, and a
 * `.sub` only when it has no `.idx` partner. Pure — the caller supplies [folderNames].
 */
fun subtitleSiblings(videoName: String, folderNames: Collection<String>): List<String> {
    // Only the keys are looked up, so names that differ only in case collapse into one entry
    // harmlessly.
    val lowered = folderNames.associateBy { it.lowercase() }

    /** True if [lowered] holds [name]'s stem with the given [extension]. */
    fun paired(name: String, extension: String): Boolean {
        val stem = name.lowercase().substringBeforeLast('.')
        return lowered.containsKey("$stem.$extension")
    }

    // The idx and sub names must be handled before sidecarMatches. That function only accepts
    // SUBTITLE_EXTENSIONS, so it would reject both.
    return folderNames.filter { name ->
        when (name.substringAfterLast('.', "").lowercase()) {
            "idx" -> paired(name, "sub") && stemBelongsTo(videoName, name)
            "sub" -> !paired(name, "idx") && stemBelongsTo(videoName, name)
            else -> sidecarMatches(videoName, name)
        }
    }
}

/** True for `name.lang.ext` and `name.ext` built on [videoName]'s stem, whatever the extension. */
private fun stemBelongsTo(videoName: String, subtitleName: String): Boolean {
    val videoStem = videoName.substringBeforeLast('.').lowercase()
    val stem = subtitleName.substringBeforeLast('.').lowercase()
    if (stem == videoStem) return true
    val language = stem.substringAfterLast('.', "")
    return stem.substringBeforeLast('.') == videoStem && language.isNotEmpty() && language.length <= 8 &&
        language.all { it.isLetter() }
}

/**
 * True for `name.lang.ext` and `name.ext` built on [videoName]'s stem, where `ext` is one of [SUBTITLE_EXTENSIONS]
 * and `lang` is 1–8 letters.
 */
fun sidecarMatches(videoName: String, subtitleName: String): Boolean {
    val ext = subtitleName.substringAfterLast('.', "").lowercase()
    if (ext !in SUBTITLE_EXTENSIONS) return false
    val videoStem = videoName.substringBeforeLast('.').lowercase()
    val stem = subtitleName.substringBeforeLast('.').lowercase()
    if (stem == videoStem) return true
    val language = stem.substringAfterLast('.', "")
    return stem.substringBeforeLast('.') == videoStem && language.isNotEmpty() && language.length <= 8 &&
        language.all { it.isLetter() }
}

/** The language tag of an external sidecar name — the one segment [sidecarMatches] allows between stem and extension
 * (`Movie.fre.srt` → "fre"); null for the bare `Movie.srt` form, which carries no language. Pure. */
fun sidecarLanguage(fileName: String): String? {
    val stem = fileName.substringBeforeLast('.')
    val language = stem.substringAfterLast('.', "")
    val base = stem.substringBeforeLast('.')
    // When base equals stem, the name has a single dot, as in the bare Movie.srt form.
    if (base == stem || language.isEmpty() || language.length > 8 || !language.all { it.isLetter() }) return null
    return language
}

/**
 * True for text subtitle codecs (SRT/SubRip, ASS/SSA, WebVTT); bitmap formats, anything unknown and null give
 * false. Pure.
 */
fun isTextSubtitleCodec(codec: String?): Boolean = when (codec?.lowercase()) {
    "srt", "subrip", "ass", "ssa", "webvtt", "vtt" -> true
    else -> false
}

/** Pick a sidecar by the comma-separated [languages] list: the first subtitle whose language equals or starts with
 * any listed language, else the first subtitle; null when [subs] is empty. */
fun preferredSidecar(subs: List<ExternalSubtitle>, languages: String): ExternalSubtitle? {
    if (subs.isEmpty()) return null
    // Blank entries such as those in "en, ,fr" are dropped. Prefix matching lets "en" select a
    // sidecar tagged "eng".
    val wanted = languages.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
    return subs.firstOrNull { sub ->
        sub.language?.lowercase()?.let { lang -> wanted.any { want -> lang == want || lang.startsWith(want) } } == true
    } ?: subs.first()
}
