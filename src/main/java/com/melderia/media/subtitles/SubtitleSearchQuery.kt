package com.melderia.media.subtitles

/** What to search for: a title [query] in a [language] ("all" for any), with the file's hash and name if known. */
data class SubtitleSearchQuery(
    val query: String,
    val language: String,
    val movieHash: String? = null,
    val fileName: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
)
