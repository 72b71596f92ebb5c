/*
 * Tags each search result with the provider it came from.
 */
package com.melderia.media.subtitles

enum class SubtitleProviderKind { OPENSUBTITLES, SUBDL }
