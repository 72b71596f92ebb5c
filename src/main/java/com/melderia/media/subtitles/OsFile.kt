/*
 * File entry read from the JSON keys file_id and file_name; the defaults of 0L and null let
 * entries without those keys decode.
 */
package com.melderia.media.subtitles

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class OsFile(
    @SerialName("file_id") val fileId: Long = 0L,
    @SerialName("file_name") val fileName: String? = null
)
