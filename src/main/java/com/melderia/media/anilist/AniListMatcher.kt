package com.melderia.media.anilist

import com.melderia.media.EpisodeInfo
import com.melderia.media.mal.MalMapping
import com.melderia.media.mal.MalMatcher

/**
 * Translates a player label (series, season, episode) into an AniListAnime plus
 * the episode number within it: a saved mapping first, then a title search
 * whose best hit is walked through its franchise's relation chain.
 */
class AniListMatcher(private val catalog: AniListCatalog) {

    suspend fun match(info: EpisodeInfo, saved: MalMapping? = null): AniListMatch? {
        // A missing, zero or negative episode number yields no match at all, before any mapping or
        // search is tried.
        val e = info.episode?.takeIf { it > 0 } ?: return null

        // A saved mapping that cannot place the episode falls through to the title search instead
        // of ending the match.
        saved?.let { fromMapping(it, e)?.let { hit -> return hit } }

        val (results, scored) = search(info)
        val (best, score) = scored.firstOrNull() ?: return null
        val chain = franchise(best)

        // Other searched entries that are not part of this franchise stay
        // selectable in the picker.
        val others = results.filter { r -> chain.none { it.id == r.id } }
        val candidates = chain + others

        val readings = readings(chain, info.season, e)
        if (readings.isEmpty()) return AniListMatch(best, e, false, candidates)
        // A single reading whose position is certain is taken without consulting the user's list.
        val pin = if (readings.size == 1 && readings[0].known) readings[0]
                  else fromList(readings)
        if (pin == null) {
            // Several plausible readings and no list entry to choose between:
            // report the first one, unconfirmed.
            val seeded = readings[0]
            return AniListMatch(seeded.anime, seeded.episode, false, candidates)
        }
        // Confident when the title matches fairly or the franchise is on the
        // user's lists.
        val confident = score >= FAIR_TITLE || onList(chain)
        return AniListMatch(pin.anime, pin.episode, confident, candidates)
    }

    /**
     * Where the label's (season, episode) can point: the count through the
     * whole chain, and for later seasons also the count within that season's
     * group.
     */
    private fun readings(chain: List<AniListAnime>, season: Int?, e: Int): List<Reading> {
        val lastId = chain.last().id
        val absolute = countThrough(chain, e, lastId)
        if (season == null || season <= 1)
            return listOfNotNull(absolute)

        // A season beyond the detected groups gives no readings, so the raw episode is reported
        // unconfirmed.
        val window = groups(chain).getOrNull(season - 1) ?: return emptyList()
        val walked = countThrough(window, e, lastId)
        // An absolute hit that lands inside the addressed season's group is a
        // candidate of its own.
        val windowAbsolute = absolute?.takeIf { a -> window.any { it.id == a.anime.id } }
        // When both counts name the same entry and episode, only one reading is kept.
        return listOfNotNull(walked, windowAbsolute).distinctBy { it.anime.id to it.episode }
    }

    private data class Reading(val anime: AniListAnime, val episode: Int, val known: Boolean)

    /**
     * Reads the episode relative to a saved mapping: `e - offset` counted
     * forward through the sequels, or, when it falls before the mapped entry,
     * counted from the start of the franchise.
     */
    private suspend fun fromMapping(saved: MalMapping, e: Int): AniListMatch? {
        val start = catalog.anime(saved.malId)
        /**
         * Example: offset 12 and episode 14 give local episode 2 of the mapped entry.
         */
        val local = e - saved.offset
        // An earlier entry with an unknown episode count makes the position
        // unknowable, so no match is returned.
        if (local < 1) {
            val chain = franchise(start)
            val idx = chain.indexOfFirst { it.id == start.id }
            // The mapped entry may be missing from the franchise if it is not main-series, and
            // then no match is returned.
            if (idx < 0 || chain.take(idx).any { it.episodes == 0 }) return null
            // Example: earlier entries of 12 and 13 episodes and local -2 give absolute 23, which
            // is episode 11 of the second entry.
            val absolute = chain.take(idx).sumOf { it.episodes } + local
            return countThrough(chain, absolute, chain.last().id)
                ?.let { AniListMatch(it.anime, it.episode, it.known, chain) }
        }
        val forward = listOf(start) + sequels(start)
        return countThrough(forward, local, forward.last().id)
            ?.let { AniListMatch(it.anime, it.episode, it.known, forward) }
    }

    /** Among ambiguous readings, the first whose entry is on the user's
     *  watching list with progress just before the reading's episode. */
    private suspend fun fromList(readings: List<Reading>): Reading? {
        // A failed list fetch counts as an empty list, so the first reading is reported
        // unconfirmed.
        val watching = runCatching { catalog.watching() }.getOrElse { emptyList() }
        return readings.firstOrNull { r ->
            watching.any { it.id == r.anime.id && (it.listEntry?.progress ?: -1) == r.episode - 1 }
        }
    }

    /** Whether any franchise entry is on the user's watching or completed list. */
    private suspend fun onList(chain: List<AniListAnime>): Boolean {
        val ids = chain.mapTo(HashSet()) { it.id }
        val listed = runCatching { catalog.watching() + catalog.completed() }.getOrElse { emptyList() }
        return listed.any { it.id in ids }
    }

    // ── search & selection ─────

    private suspend fun search(info: EpisodeInfo): Pair<List<AniListAnime>, List<Pair<AniListAnime, Double>>> {
        val accumulated = LinkedHashMap<Int, AniListAnime>()
        MalMatcher.searchQueries(info.seriesName).forEachIndexed { i, query ->
            if (i > 0) {
                // The first query always runs. Later queries are skipped once the results gathered
                // so far hold a score of at least STRONG_TITLE.
                val bestScore = searchScored(accumulated, info).firstOrNull()?.second
                if ((bestScore ?: 0.0) >= STRONG_TITLE) {
                    return accumulated.values.toList() to searchScored(accumulated, info)
                }
            }
            runCatching { catalog.search(query) }.getOrElse { emptyList() }
                .forEach { accumulated.putIfAbsent(it.id, it) }
        }
        return accumulated.values.toList() to searchScored(accumulated, info)
    }

    private fun searchScored(
        accumulated: Map<Int, AniListAnime>,
        info: EpisodeInfo,
    ): List<Pair<AniListAnime, Double>> =
        accumulated.values
            .map { it to titleScore(info.seriesName, it, info.year) }
            .sortedByDescending { it.second }

    // ── absolute positions: where a rung sits in the whole ladder ─────────────

    /**
     * Counts `absolute` episodes through the chain. An entry with an unknown
     * episode count takes the rest of the count, and is only known when it is
     * the chain's last entry.
     */
    private fun countThrough(chain: List<AniListAnime>, absolute: Int, lastId: Int): Reading? {
        if (absolute <= 0) return null
        var remaining = absolute
        for (a in chain) {
            // Example: episode counts [12, 0] and absolute 20 give the second entry, episode 8.
            if (a.episodes == 0) return Reading(a, remaining, a.id == lastId)
            if (remaining <= a.episodes) return Reading(a, remaining, true)
            remaining -= a.episodes
        }
        // Null also covers a non-positive absolute, so a reading's episode is always at least 1.
        return null // beyond the chain — let the picker ask
    }

    // ── franchise: walk PREQUEL backwards to the main series, then SEQUELs ────

    private suspend fun franchise(anime: AniListAnime): List<AniListAnime> {
        var start = catalog.anime(anime.id)
        val seen = hashSetOf(start.id)
        // The seen set stops relation cycles, and MAX_WALK caps the walk at twelve hops past the
        // starting entry.
        while (seen.size <= MAX_WALK) {
            val prequel = related(start, "PREQUEL", seen) ?: break
            start = prequel
            seen += start.id
        }
        val full = listOf(start) + sequels(start)
        // Keep main-series entries only; if none qualify, fall back to the
        // earliest entry.
        return full.filter { isMainSeries(it) }.ifEmpty { listOf(start) }
    }

    /** Main-series entries along the SEQUEL chain. */
    private suspend fun sequels(anime: AniListAnime): List<AniListAnime> {
        val out = mutableListOf<AniListAnime>()
        val seen = hashSetOf(anime.id)
        var current = anime
        while (seen.size <= MAX_WALK) {
            val sequel = related(current, "SEQUEL", seen) ?: break
            current = sequel
            seen += current.id
            // Entries that are not main-series are still walked through to reach later sequels,
            // but they are left out of the result.
            if (isMainSeries(current)) out += current
        }
        return out
    }

    private suspend fun related(
        anime: AniListAnime,
        type: String,
        seen: Set<Int>,
    ): AniListAnime? {
        val targets = anime.relations
            .filter { it.relationType.equals(type, ignoreCase = true) && it.media.id !in seen }
            .map { it.media }
        if (targets.isEmpty()) return null
        // Prefer a main series; fall back to anything when none qualify — a
        // dead branch must not kill the walk.
        val full = targets.map { media -> runCatching { catalog.anime(media.id) }.getOrElse { media } }
        return full.firstOrNull { isMainSeries(it) } ?: full.firstOrNull()
    }

    /** A series entry whose episode count is unknown or more than one. */
    private fun isMainSeries(anime: AniListAnime): Boolean =
        anime.isSeries && (anime.episodes == 0 || anime.episodes > 1)

    companion object {
        private const val MAX_WALK = 12
        private const val FAIR_TITLE = 0.70
        private const val STRONG_TITLE = 0.90

        private val PART_PATTERN = Regex("""(?i)\b(?:part|cour)\s*[2-9]\b""")

        /**
         * Season groups of the chain: an entry with a part/cour 2–9 marker in
         * one of its titles continues the previous group, any other entry
         * starts a new one.
         */
        fun groups(chain: List<AniListAnime>): List<List<AniListAnime>> {
            val groups = mutableListOf<MutableList<AniListAnime>>()
            chain.forEach { anime ->
                val continuation = groups.isNotEmpty() &&
                    anime.titles.any { PART_PATTERN.containsMatchIn(it) }
                if (continuation) groups.last() += anime
                else groups += mutableListOf(anime)
            }
            return groups
        }

        /** Title closeness 0.0-1.0 between a query and an anime's titles. */
        fun titleScore(query: String, anime: AniListAnime, year: Int?): Double {
            val q = normalize(query)
            if (q.isEmpty()) return 0.0
            val qWords = q.split(' ').filter { it.isNotEmpty() }.toSet()
            var best = 0.0
            for (raw in anime.titles) {
                val t = normalize(raw)
                if (t.isEmpty()) continue
                val score = when {
                    t == q -> 1.0
                    t.startsWith("$q ") || q.startsWith("$t ") -> 0.88
                    else -> {
                        val tWords = t.split(' ').filter { it.isNotEmpty() }.toSet()
                        val common = qWords.intersect(tWords).size
                        if (common == 0) 0.0
                        else 2.0 * common / (qWords.size + tWords.size) * 0.85
                    }
                }
                if (score > best) best = score
            }
            // Bonuses apply only at a score of 0.5 or more. With both, 0.68 becomes 0.80.
            if (year != null && anime.seasonYear == year && best >= 0.5)
                best = (best + 0.08).coerceAtMost(1.0)
            // Nudge confident series titles ahead of non-series entries.
            if (anime.isSeries && best >= 0.50)
                best = (best + 0.04).coerceAtMost(1.0)
            return best
        }

        private fun normalize(s: String): String =
            s.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    }
}
