/*
 * A serializable reply whose missing subtitles list decodes as empty.
 */
package com.melderia.media.subtitles

import kotlinx.serialization.Serializable

@Serializable
internal data class SubdlResponse(val subtitles: List<SubdlItem> = emptyList())
