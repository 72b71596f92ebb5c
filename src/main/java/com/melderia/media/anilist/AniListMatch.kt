package com.melderia.media.anilist

/**
 * AniList tarafinda esleştirilen anime ve bolum. [candidates] diger olasi
 * adaylari tasir (varsayilan bos liste).
 */
public data class AniListMatch(
    val anime: AniListAnime,
    val episode: Int,
    /** Esleme guvenilir mi? */
    val sure: Boolean,
    val candidates: List<AniListAnime> = emptyList(),
)
