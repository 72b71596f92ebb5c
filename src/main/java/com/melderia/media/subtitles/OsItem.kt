/*
 * Serializable item with an id and optional attributes, both defaulted so decoding tolerates
 * missing fields.
 */
package com.melderia.media.subtitles

import kotlinx.serialization.Serializable

@Serializable
internal data class OsItem(
    val id: String = "",
    val attributes: OsAttributes? = null,
)
