package com.melderia.media.anilist

import kotlinx.serialization.Serializable

/** AniList access token with its expiry time. */
@Serializable
data class AniListTokens(
    val accessToken: String,
    val expiresAtMillis: Long,
) {
    /**
     * Replaces the data-class default so logs never print the access token.
     */
    override fun toString(): String = "AniListTokens(expiresAtMillis=$expiresAtMillis, token=…)"
}
