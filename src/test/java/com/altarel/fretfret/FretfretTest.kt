/*
 * Robolectric tests that launch MainActivity, reach its MainViewModel through ViewModelProvider,
 * and check the drawn note, the settings panel and the saved settings. Each test calls start
 * first, which sets scenario so that clearSettings can close it afterwards. Actions go either
 * straight to the view model or through Compose nodes found by their semantics: the note label by
 * its text, the checkboxes as toggleable nodes, and the fretboard as the one other clickable node.
 * Every wait runs the main looper on each poll, since the DataStore's writes finish there.
 */
package com.altarel.fretfret

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tablet's width: on a phone's, the 13 fret checkboxes have no room to be tapped.
@Config(qualifiers = "w1280dp-h800dp")
@RunWith(AndroidJUnit4::class)
class FretfretTest {
    /**
     * An empty rule: ActivityScenario in start launches the activity, and the rule only finds
     * nodes and waits.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    // The DataStore outlives a test under Robolectric, and its writes finish on the main looper:
    // each test lets the writes it caused finish and leaves no saved settings nor activity behind.
    @After
    fun clearSettings() {
        // The clear runs in an IO coroutine instead of blocking here, so the main looper can keep
        // being idled while waitFor polls for it to finish.
        val cleared = CoroutineScope(Dispatchers.IO).async { getDataStore(context).edit { it.clear() } }
        waitFor { cleared.isCompleted }
        // scenario is lateinit, so this needs start to have run in the test.
        scenario.close()
    }

    /**
     * Each poll first runs what is queued on the main looper, so posted work moves on between
     * checks; waitUntil fails the test if the condition stays false for 5 seconds.
     */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Set by start, closed in clearSettings, and also closed early by the saving test before it
     * restarts.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    // Launches MainActivity as the launcher does and waits for its first note.
    private fun start(): MainViewModel {
        lateinit var viewModel: MainViewModel
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity {
            // onActivity runs its block on the main thread before returning, so viewModel is set
            // by the next line.
            viewModel = ViewModelProvider(it)[MainViewModel::class.java]
        }
        // The state's note defaults to null, so this waits until the view model has drawn its
        // first one.
        waitFor { viewModel.uiState.value.note != null }
        return viewModel
    }

    private fun noteLabel() = compose.onNode(SemanticsMatcher("a note name") {
        // singleOrNull gives null for a node with no text or several texts, and null is never in
        // NOTES. String labels such as E are note names too, so the tests read the note only while
        // the panel is closed.
        it.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text in Constants.NOTES
    })

    private fun shownNote() =
        noteLabel().fetchSemanticsNode().config[SemanticsProperties.Text].single().text

    private fun gear() = compose.onNodeWithContentDescription("Settings")

    // The string checkboxes come first, then the fret checkboxes.
    private fun checkboxes() = compose.onAllNodes(isToggleable())

    private fun fretboard() =
        compose.onNode(hasClickAction() and !isToggleable() and !hasContentDescription("Settings"))

    /**
     * Settings start all on, since clearSettings empties the DataStore after every test; each
     * index outside the sets is toggled once, from on to off. For example, strings = {0} toggles
     * strings 1 to 5.
     */
    private fun keepOnly(viewModel: MainViewModel, strings: Set<Int>, frets: Set<Int>) {
        Constants.STRINGS.indices.filter { it !in strings }.forEach { viewModel.toggleString(it) }
        Constants.FRETS.indices.filter { it !in frets }.forEach { viewModel.toggleFret(it) }
    }

    private fun assertOnEnabledPosition(state: FretfretState) {
        // The !! fails the test when no note is drawn.
        val note = state.note!!
        assertTrue("$note", state.stringSettings[note.string] && state.fretSettings[note.fret])
    }

    @Test
    fun startShowsTitleSettingsButtonAndNoteName() {
        start()
        compose.onNodeWithText(context.getString(R.string.app_name)).assertIsDisplayed()
        gear().assertIsDisplayed()
        noteLabel().assertIsDisplayed()
    }

    @Test
    fun noteNameWrapsPastTheLastNote() {
        val viewModel = start()
        // Leaves only the high E string and fret 5: E + 5 semitones wraps past G# to A.
        keepOnly(viewModel, strings = setOf(0), frets = setOf(5))
        // Only string 0, fret 5 is left on, so the new draw can land nowhere else.
        viewModel.updateNote()
        waitFor { viewModel.uiState.value.note == Note(string = 0, fret = 5) }
        assertEquals("A", shownNote())
    }

    @Test
    fun tappingTheFretboardShowsAnotherNoteOnAnEnabledPosition() {
        val viewModel = start()
        keepOnly(viewModel, strings = setOf(2), frets = setOf(3, 4))
        // The G string's enabled positions and their names: only these may be drawn.
        val enabled = mapOf(Note(string = 2, fret = 3) to "A#", Note(string = 2, fret = 4) to "B")
        // A note before the first tap off strings 2's frets 3 and 4 has no entry in enabled, so
        // the equality fails; after that, each tap must move to the other position, for example
        // fret 3 (A#), 4 (B), 3, 4.
        repeat(4) {
            val before = viewModel.uiState.value.note
            fretboard().performClick()
            val note = viewModel.uiState.value.note
            assertNotEquals(before, note)
            assertEquals(enabled[note], shownNote())
        }
    }

    @Test
    fun gearShowsAndHidesTheCheckboxesAndReplacesANoteTurnedOff() {
        val viewModel = start()
        val note = viewModel.uiState.value.note!!
        gear().performClick()
        // 6 string checkboxes plus 13 fret checkboxes: 19.
        checkboxes().assertCountEquals(Constants.STRINGS.size + Constants.FRETS.size)
        (Constants.STRINGS + Constants.FRETS).forEach {
            // onFirst is needed because E labels two strings.
            compose.onAllNodesWithText(it).onFirst().assertIsDisplayed()
        }
        gear().performClick()
        checkboxes().assertCountEquals(0)
        // Closing the panel keeps a note whose string and fret are still on.
        assertEquals("a note still enabled is kept", note, viewModel.uiState.value.note)

        gear().performClick()
        // String checkboxes come first, in STRINGS order, so index note.string is the box for the
        // note's own string.
        checkboxes()[note.string].performClick()
        assertEquals("the note stays while the panel is open", note, viewModel.uiState.value.note)
        gear().performClick()
        // Once the panel closes, the note on the string now turned off is replaced by one on
        // another string.
        assertNotEquals(note.string, viewModel.uiState.value.note!!.string)
    }

    // Turns the first of count checkboxes off and on, then all of them off: the last is refused.
    private fun checkToggles(first: Int, count: Int, settings: (FretfretState) -> List<Boolean>) {
        val viewModel = start()
        gear().performClick()
        val box = checkboxes()[first]
        box.performClick()
        box.assertIsOff()
        assertEquals(false, settings(viewModel.uiState.value)[0])
        box.performClick()
        box.assertIsOn()
        (first until first + count).forEach { checkboxes()[it].performClick() }
        checkboxes()[first + count - 1].assertIsOn()
        assertEquals(List(count) { it == count - 1 }, settings(viewModel.uiState.value))
    }

    @Test
    fun stringCheckboxesTurnStringsOffAndOnButNotTheLast() =
        checkToggles(first = 0, count = Constants.STRINGS.size) { it.stringSettings }

    @Test
    fun fretCheckboxesTurnFretsOffAndOnButNotTheLast() =
        checkToggles(first = Constants.STRINGS.size, count = Constants.FRETS.size) { it.fretSettings }

    @Test
    fun togglesAreSavedAndReadBackAtTheNextStart() {
        val viewModel = start()
        gear().performClick()
        // Index 1 is the B string; index STRINGS.size is fret 0, the first fret box.
        checkboxes()[1].performClick()
        checkboxes()[Constants.STRINGS.size].performClick()
        val saved = viewModel.uiState.value
        // Waits until the saved fret bytes start with 0, which is fret 0 turned off, so the
        // restart reads the toggled settings instead of the defaults.
        waitFor {
            runBlocking { getDataStore(context).data.first() }[Constants.FRET_KEY]?.first() == 0.toByte()
        }
        scenario.close()

        // A new activity and view model that read their settings from the same DataStore.
        val restarted = start().uiState.value
        assertEquals(saved.stringSettings, restarted.stringSettings)
        assertEquals(saved.fretSettings, restarted.fretSettings)
        // The note drawn after the restart must lie on a string and fret still on.
        assertOnEnabledPosition(restarted)
    }
}
