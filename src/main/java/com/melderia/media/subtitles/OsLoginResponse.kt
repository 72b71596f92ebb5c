/*
 * Serializable login reply whose token falls back to null when the field is absent.
 */
package com.melderia.media.subtitles

import kotlinx.serialization.Serializable

@Serializable
internal data class OsLoginResponse(val token: String? = null)
