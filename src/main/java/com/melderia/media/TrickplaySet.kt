package com.melderia.media

/** A Jellyfin trickplay set: one thumbnail every [intervalMs], [count] in all, laid [columns] x [rows] per sheet. */
data class TrickplaySet(
    val intervalMs: Int,
    val columns: Int,
    val rows: Int,
    val count: Int,
    val thumbWidth: Int,
    val thumbHeight: Int,
)
