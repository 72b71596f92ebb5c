package com.melderia.media.subtitles

/** A downloaded subtitle file: its name, language and raw bytes. */
class DownloadedSubtitle(val fileName: String, val language: String, val bytes: ByteArray)
