/*
 * Download reply decoded by kotlinx.serialization; each field defaults to null, so a reply without
 * link, file_name or message still decodes.
 */
package com.melderia.media.subtitles

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class OsDownloadResponse(
    val link: String? = null,
    @SerialName("file_name") val fileName: String? = null,
    val message: String? = null
)
