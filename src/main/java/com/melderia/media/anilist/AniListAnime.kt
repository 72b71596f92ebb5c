package com.melderia.media.anilist

import kotlinx.serialization.Serializable

/** Datos de un anime en AniList. */
@Serializable
data class AniListAnime(
    val id: Int,
    val idMal: Int? = null,
    val title: String,
    val englishTitle: String? = null,
    val nativeTitle: String? = null,
    val synonyms: List<String> = emptyList(),
    val coverUrl: String? = null,
    val seasonYear: Int? = null,
    val format: String? = null,      // TV, MOVIE...
    val episodes: Int = 0,
    val status: String? = null,
    val averageScore: Int? = null,
    val relations: List<AniListRelation> = emptyList(),
    val listEntry: AniListEntryStatus? = null,
) {
    /**
     * Built from id alone, so idMal and the title fields have no effect on it.
     */
    val url: String get() = "https://anilist.co/anime/$id"

    /**
     * true si AniList clasifica el título como serie (TV, TV_SHORT, ONA);
     * false para cualquier otro formato (MOVIE, SPECIAL, OVA, MUSIC...).
     */
    val isSeries: Boolean
        get() = format == "TV" || format == "TV_SHORT" || format == "ONA"

    /**
     * Never empty, since title is non-null: title comes first, then whichever of englishTitle and
     * nativeTitle are set, then synonyms. Duplicates are kept.
     */
    val titles: List<String> get() = listOfNotNull(title, englishTitle, nativeTitle) + synonyms
}
