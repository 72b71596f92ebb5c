/*
 * Turns a player's series name into up to three search strings, from most to least specific, and
 * drops blank and repeated ones.
 */
package com.melderia.media.mal

object MalMatcher {
    private val BRACKETED = Regex("""\s*[(\[][^)\]]*[)\]]""")
    private val SUBTITLE = Regex("""\s*(?::|\s-\s).*$""")

    /**
     * The search strings to try, in order, for a player's [seriesName]: the trimmed name, then the name without
     * bracketed parts such as `(2019)` or `[tag]`, then the part before a `:` or ` - ` subtitle.
     */
    fun searchQueries(seriesName: String): List<String> {
        val name = seriesName.trim()
        val unbracketed = name.replace(BRACKETED, "").trim()
        // For example, "Show (2019): Part" gives "Show (2019): Part", then "Show: Part", then
        // "Show".
        val title = unbracketed.replace(SUBTITLE, "").trim()
        return listOf(name, unbracketed, title).filter { it.isNotBlank() }.distinct()
    }
}
