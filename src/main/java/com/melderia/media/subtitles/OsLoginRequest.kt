/*
 * Serializable login payload; username and password have no defaults, so both must be supplied.
 */
package com.melderia.media.subtitles

import kotlinx.serialization.Serializable

@Serializable
internal data class OsLoginRequest(val username: String, val password: String)
