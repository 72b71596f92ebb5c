package com.melderia.media.anilist

/** A user's list status on an entry. [api] is AniList's name; [label] is display text. */
enum class AniListStatus(val api: String, val label: String) {
    CURRENT("CURRENT", "Watching"),
    COMPLETED("COMPLETED", "Completed"),
    PAUSED("PAUSED", "Paused"),
    DROPPED("DROPPED", "Dropped"),
    PLANNING("PLANNING", "Plan to watch"),
    REPEATING("REPEATING", "Rewatching");

    companion object {
        /**
         * Case-insensitive match on api; a null or unknown name gives null rather than a default.
         */
        fun parse(raw: String?): AniListStatus? =
            entries.firstOrNull { it.api.equals(raw, ignoreCase = true) }
    }
}
