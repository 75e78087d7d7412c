/*
 * Holds the note names and the string and fret labels, in tablature order, and the DataStore keys
 * under which the string and fret settings are saved.
 */
package com.altarel.fretfret

import androidx.datastore.preferences.core.byteArrayPreferencesKey

object Constants {
    // The 12 semitones from A, with sharps.
    val NOTES = listOf("A", "A#", "B", "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#")

    // Standard tuning, top row first as in tablature.
    val STRINGS = listOf("E", "B", "G", "D", "A", "E")

    // The open string and frets 1 to 12.
    val FRETS = (0..12).map { it.toString() }

    // One byte per string or fret, see MainViewModel.encodeBoolList.
    val STRING_KEY = byteArrayPreferencesKey("strings")
    val FRET_KEY = byteArrayPreferencesKey("frets")
}
