package com.melderia.media.anilist

import kotlinx.serialization.Serializable

/** A related anime and the kind of relation it has. */
@Serializable
data class AniListRelation(
    val relationType: String = "",
    val media: AniListAnime,
)
