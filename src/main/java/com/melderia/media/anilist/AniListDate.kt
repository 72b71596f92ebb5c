package com.melderia.media.anilist

import kotlinx.serialization.Serializable

/** An AniList fuzzy date: any part may be unknown. */
@Serializable
data class AniListDate(val year: Int? = null, val month: Int? = null, val day: Int? = null)
