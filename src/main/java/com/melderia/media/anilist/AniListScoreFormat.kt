package com.melderia.media.anilist

/**
 * A score scale: its AniList name, the highest score and the step between scores.
 */
enum class AniListScoreFormat(val api: String, val maxScore: Double, val step: Double) {
    POINT_100("POINT_100", 100.0, 5.0),
    POINT_10_DECIMAL("POINT_10_DECIMAL", 10.0, 0.5),
    POINT_10("POINT_10", 10.0, 1.0),
    POINT_5("POINT_5", 5.0, 1.0),
    POINT_3("POINT_3", 3.0, 1.0);

    /** Format a raw stored score for display in this scale. */
    fun format(score: Double): String = when {
        // Zero or negative means unscored in every scale, so this check comes before any format
        // branch.
        score <= 0.0 -> "No score"
        this == POINT_10_DECIMAL -> "%.1f / 10".format(score)
        // Truncates, so 2.9 shows as 2/3; any positive value other than 1 or 2 shows as 3/3.
        this == POINT_3 -> when (score.toInt()) {
            1 -> ":( (1/3)"
            2 -> ":| (2/3)"
            else -> ":) (3/3)"
        }
        else -> "${score.toInt()} / ${maxScore.toInt()}"
    }

    companion object {
        /** Case-insensitive lookup by [api]; falls back to [POINT_10]. */
        fun parse(raw: String?): AniListScoreFormat =
            entries.firstOrNull { it.api.equals(raw, ignoreCase = true) } ?: POINT_10
    }
}
