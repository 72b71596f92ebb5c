/*
 * Serializable download request body; fileId is written under the JSON key file_id.
 */
package com.melderia.media.subtitles

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class OsDownloadRequest(
    @SerialName("file_id") val fileId: Long
)
