/*
 * Decodable record that maps the release_name and downloads_count JSON keys to properties; every
 * field is nullable and becomes null when its key is absent.
 */
package com.melderia.media.subtitles

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable internal data class SubdlItem(
    val name: String? = null,
    @SerialName("release_name") val releaseName: String? = null,
    val url: String? = null,
    val lang: String? = null,
    val hi: Boolean? = null,
    @SerialName("downloads_count") val downloadsCount: Int? = null,
)
