package com.melderia.media

/** The thumbnail for one moment: its [sheet] index and its pixel rectangle on that sheet. */
data class TrickplayTile(val sheet: Int, val x: Int, val y: Int, val width: Int, val height: Int)
