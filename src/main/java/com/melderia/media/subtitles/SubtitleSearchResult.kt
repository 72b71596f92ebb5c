/*
 * Carries one subtitle search result as an immutable data record.
 */
package com.melderia.media.subtitles

/**
 * Equality compares every property; when omitted, downloads defaults to zero, both flags to false,
 * and fileId and downloadPath to null.
 */
data class SubtitleSearchResult(
    val id: String,
    val provider: SubtitleProviderKind,
    val releaseName: String,
    val language: String,
    val format: String,
    val downloads: Int = 0,
    val hearingImpaired: Boolean = false,
    val exactHashMatch: Boolean = false,
    val fileId: Long? = null,
    val downloadPath: String? = null,
)
