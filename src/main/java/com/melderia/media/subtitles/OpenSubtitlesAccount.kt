package com.melderia.media.subtitles

/** A signed-in OpenSubtitles user and the bearer token it got. */
data class OpenSubtitlesAccount(val username: String, val token: String)
