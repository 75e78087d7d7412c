package com.altarel.fretfret

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class FretfretTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    // The DataStore outlives a test under Robolectric: each test starts from no saved settings.
    @Before
    fun clearSettings() = runBlocking<Unit> { getDataStore(context).edit { it.clear() } }

    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    // Launches MainActivity as the launcher does and waits for its first note.
    private fun start(): MainViewModel {
        lateinit var viewModel: MainViewModel
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            viewModel = ViewModelProvider(it)[MainViewModel::class.java]
        }
        waitFor { viewModel.uiState.value.note != null }
        return viewModel
    }

    private fun noteLabel() = compose.onNode(SemanticsMatcher("a note name") {
        it.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text in Constants.NOTES
    })

    @Test
    fun startShowsTitleSettingsButtonAndNoteName() {
        start()
        compose.onNodeWithText(context.getString(R.string.app_name)).assertIsDisplayed()
        compose.onNodeWithContentDescription("Settings").assertIsDisplayed()
        noteLabel().assertIsDisplayed()
    }

    @Test
    fun noteNameWrapsPastTheLastNote() {
        val viewModel = start()
        // Leaves only the high E string and fret 5: E + 5 semitones wraps past G# to A.
        (1 until Constants.STRINGS.size).forEach { viewModel.toggleString(it) }
        Constants.FRETS.indices.filter { it != 5 }.forEach { viewModel.toggleFret(it) }
        viewModel.updateNote()
        waitFor { viewModel.uiState.value.note == Note(string = 0, fret = 5) }
        noteLabel().assertTextEquals("A")
    }
}
