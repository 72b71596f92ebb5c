package com.melderia.media.mal

/** A saved mapping of a series to an entry: the player's episode minus [offset] is the episode within [malId]. */
data class MalMapping(val malId: Int, val offset: Int = 0)
