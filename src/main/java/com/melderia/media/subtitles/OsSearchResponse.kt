/*
 * Decoded response wrapper; when the data key is absent, decoding yields an empty list.
 */
package com.melderia.media.subtitles

import kotlinx.serialization.Serializable

@Serializable internal data class OsSearchResponse(
    val data: List<OsItem> = emptyList(),
)
