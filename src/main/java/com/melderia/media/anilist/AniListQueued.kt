package com.melderia.media.anilist

import kotlinx.serialization.Serializable

/** A pending list update for the media entry [mediaId]. */
@Serializable
data class AniListQueued(
    val mediaId: Int,
    val update: AniListUpdate,
)
