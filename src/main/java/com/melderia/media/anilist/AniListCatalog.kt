package com.melderia.media.anilist

/** Minimal read surface backed by AniList. */
interface AniListCatalog {
    /** Search AniList catalog. */
    suspend fun search(query: String): List<AniListAnime>

    /**
     * The return type is non-null, so an unknown id cannot be reported as null.
     */
    suspend fun anime(id: Int): AniListAnime

    /** Viewer's currently-watching list. */
    suspend fun watching(): List<AniListAnime>

    /** Viewer's completed list; empty unless overridden. */
    suspend fun completed(): List<AniListAnime> = emptyList()
}
