/*
 * Holds a JSON attributes object as nullable fields and a file list, with snake_case keys mapped
 * through SerialName.
 */
package com.melderia.media.subtitles

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to null or an empty list instead of failing.
 */
@Serializable
internal data class OsAttributes(
    val language: String? = null,
    val release: String? = null,
    @SerialName("download_count") val downloadCount: Int? = null,
    @SerialName("hearing_impaired") val hearingImpaired: Boolean? = null,
    @SerialName("moviehash_match") val moviehashMatch: Boolean? = null,
    val files: List<OsFile> = emptyList(),
)
