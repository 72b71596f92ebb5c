/*
 * Holds a serializable set of optional list-entry fields, each defaulting to null, and can build
 * one that carries every field of an existing entry status.
 */
package com.melderia.media.anilist

import kotlinx.serialization.Serializable

@Serializable
data class AniListUpdate(
    val status: AniListStatus? = null,
    val score: Double? = null,
    val progress: Int? = null,
    val repeat: Int? = null,
    val startedAt: AniListDate? = null,
    val completedAt: AniListDate? = null,
) {
    companion object {
        /**
         * Copies all six fields from the given entry, taking status from its statusValue.
         */
        fun restoring(entry: AniListEntryStatus): AniListUpdate = AniListUpdate(
            status = entry.statusValue,
            score = entry.score,
            progress = entry.progress,
            repeat = entry.repeat,
            startedAt = entry.startedAt,
            completedAt = entry.completedAt,
        )
    }
}
