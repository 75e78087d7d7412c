/*
 * Holds the fret trainer's screen state in a StateFlow and stores which strings and frets are
 * enabled in a preferences DataStore as byte arrays. On creation it reads both settings once,
 * using all-enabled lists when a key is absent, and then draws a first note. Each toggle flips one
 * flag, refuses to switch off the last enabled one, and then writes both lists back in a
 * coroutine. Notes are drawn at random from the enabled string-by-fret grid, avoiding a repeat
 * when another choice exists.
 */
package com.altarel.fretfret

import android.app.Application
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.altarel.fretfret.Constants.FRETS
import com.altarel.fretfret.Constants.FRET_KEY
import com.altarel.fretfret.Constants.STRINGS
import com.altarel.fretfret.Constants.STRING_KEY
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(FretfretState())
    val uiState: StateFlow<FretfretState> = _uiState.asStateFlow()

    /**
     * Each flag becomes one byte, 1 for true and 0 for false, so [true, false, true] is stored as
     * [1, 0, 1].
     */
    private fun encodeBoolList(list: List<Boolean>): ByteArray {
        return ByteArray(list.size) { i -> if (list[i]) 1 else 0 }
    }

    private fun decodeBoolList(arr: ByteArray): List<Boolean> {
        // Only byte 1 reads as true and every other value reads as false; the result is as long as
        // the stored array, whatever STRINGS or FRETS hold.
        return arr.toList().map { x -> x == 1.toByte() }
    }

    // initialize viewModel by loading string and fret settings.
    init {
        // Each read takes only the first DataStore emission, so later edits made by the toggles do
        // not flow back into the state.
        viewModelScope.launch {
            try {
                _uiState.update { currentState ->
                    currentState.copy(
                        stringSettings = getDataStore(application).data
                            .map { preferences: Preferences ->
                                preferences[STRING_KEY]?.let { decodeBoolList(it) }
                                    ?: List(STRINGS.size) { true }
                            }
                            .first(),
                        fretSettings = getDataStore(application).data
                            .map { preferences: Preferences ->
                                preferences[FRET_KEY]?.let { decodeBoolList(it) }
                                    ?: List(FRETS.size) { true }
                            }
                            .first(),
                    )
                }
                updateNote()
            } catch (e: Exception) {
                // If reading fails, the state keeps its FretfretState defaults and updateNote is
                // not reached.
                Log.w("WARN", "Error while reading settings. Starting fresh.")
            }
        }
    }

    fun toggleString(idx: Int) {
        _uiState.update { currentState: FretfretState ->
            val newStringSettings = currentState.stringSettings.toMutableList()
            // idx must be a valid index into the current list, or this throws.
            newStringSettings[idx] = !newStringSettings[idx]
            // avoid state update if all strings are turned off
            if (newStringSettings.any { it }) {
                currentState.copy(stringSettings = newStringSettings.toList())
            } else {
                currentState
            }
        }
        // This runs even when the toggle was rejected, so the unchanged lists are simply written
        // again.
        viewModelScope.launch {
            updateSettings()
        }
    }

    fun toggleFret(idx: Int) {
        _uiState.update { currentState: FretfretState ->
            val newFretSettings = currentState.fretSettings.toMutableList()
            newFretSettings[idx] = !newFretSettings[idx]
            // avoid state update if all frets are turned off
            if (newFretSettings.any { it }) {
                currentState.copy(fretSettings = newFretSettings.toList())
            } else {
                currentState
            }
        }
        viewModelScope.launch {
            updateSettings()
        }
    }

    private fun pickNote(): Note {
        // find all potential notes
        val availableNotes: MutableSet<Note> = mutableSetOf()
        // Builds every enabled pair; for example, strings 0 and 2 with frets 1 and 3 give four
        // notes.
        for (i in uiState.value.stringSettings.indices) {
            if (uiState.value.stringSettings[i]) {
                for (j in uiState.value.fretSettings.indices) {
                    if (uiState.value.fretSettings[j]) {
                        availableNotes.add(Note(string = i, fret = j))
                    }
                }
            }
        }

        // random() throws on an empty set, so at least one string and one fret must be enabled.
        var newNote = availableNotes.random()

        // pick a different note, if there is more than one to choose from
        while (newNote == uiState.value.note && availableNotes.size > 1) {
            newNote = availableNotes.random()
        }

        return newNote
    }

    fun updateNote() {
        _uiState.update { currentState ->
            currentState.copy(note = pickNote(), lastNote = uiState.value.note)
        }
    }

    private suspend fun updateSettings() {
        getDataStore(getApplication<Application>()).edit { preferences ->
            preferences[STRING_KEY] = encodeBoolList(uiState.value.stringSettings)
            preferences[FRET_KEY] = encodeBoolList(uiState.value.fretSettings)
        }
    }

    private fun isValidNote(note: Note?): Boolean {
        // A null note counts as invalid; the note's string and fret must lie within the current
        // settings lists.
        return note != null &&
            uiState.value.stringSettings[note.string] &&
            uiState.value.fretSettings[note.fret]
    }

    fun toggleSettings() {
        val newSettingsState = !uiState.value.showSettings
        _uiState.update { currentState: FretfretState ->
            var newCurrentNote = currentState.note
            var newLastNote = currentState.lastNote

            // pick a new note if settings are being closed without a valid note.
            if (!newSettingsState && !isValidNote(currentState.note)) {
                // Opening settings leaves both notes as they are; on closing, a disabled note
                // moves to lastNote before a new one is drawn.
                newLastNote = currentState.note
                newCurrentNote = pickNote()
            }

            currentState.copy(
                showSettings = newSettingsState,
                note = newCurrentNote,
                lastNote = newLastNote,
            )
        }
    }
}
