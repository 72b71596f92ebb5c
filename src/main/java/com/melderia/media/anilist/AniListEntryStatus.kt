package com.melderia.media.anilist

import kotlinx.serialization.Serializable

/**
 * Bir AniList liste kaydinin durumu.
 *
 * [statusValue], ham [status] metninin [AniListStatus] karsiligidir.
 *
 * [repeat] yeniden-izleme sayisidir (varsayilan 0).
 */
@Serializable
public data class AniListEntryStatus(
    val id: Int = 0,
    val status: String? = null,
    val score: Double = 0.0,
    val progress: Int = 0,
    val repeat: Int = 0,
    val startedAt: AniListDate? = null,
    val completedAt: AniListDate? = null,
) {
    /**
     * Recomputed from status on every read; having no backing field, it is left out of
     * serialization.
     */
    public val statusValue: AniListStatus?
        get() = AniListStatus.parse(status)
}
