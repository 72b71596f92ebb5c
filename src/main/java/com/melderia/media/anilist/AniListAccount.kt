/*
 * Serializable record of an AniList login: its tokens, user identity, avatar and score format
 * string.
 */
package com.melderia.media.anilist

import kotlinx.serialization.Serializable

@Serializable
data class AniListAccount(
    val tokens: AniListTokens,
    val userId: Int,
    val userName: String,
    val avatarUrl: String? = null,
    /** AniList scoreFormat of the account. */
    val scoreFormat: String = AniListScoreFormat.POINT_10.api
) {
    /**
     * Parsed again on each access; only the raw string is stored and serialized.
     */
    val scoreFormatEnum: AniListScoreFormat get() = AniListScoreFormat.parse(scoreFormat)
}
