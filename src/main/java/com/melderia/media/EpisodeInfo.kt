package com.melderia.media

/** What a player knows of the episode it plays: the series name and, where known, season, episode and year. */
data class EpisodeInfo(
    val seriesName: String,
    val season: Int? = null,
    val episode: Int? = null,
    val year: Int? = null,
)
