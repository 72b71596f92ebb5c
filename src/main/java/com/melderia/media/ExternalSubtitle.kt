package com.melderia.media

/** A sidecar subtitle file and its language tag, null when the name carries none. */
data class ExternalSubtitle(val fileName: String, val language: String? = null)
