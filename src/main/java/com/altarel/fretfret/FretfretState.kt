/*
 * Holds the screen's state: the drawn note as indexes into Constants.STRINGS and FRETS, and which
 * strings and frets are on.
 */
package com.altarel.fretfret

data class Note(val string: Int, val fret: Int)

data class FretfretState(
    val showSettings: Boolean = false,
    val stringSettings: List<Boolean> = List(Constants.STRINGS.size) { true },
    val fretSettings: List<Boolean> = List(Constants.FRETS.size) { true },
    val note: Note? = null,
    val lastNote: Note? = null,
)
