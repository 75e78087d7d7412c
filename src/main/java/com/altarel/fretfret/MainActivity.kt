/*
 * Draws a fretboard note trainer with Jetpack Compose. MainActivity hosts Fretfret, which collects
 * MainViewModel's uiState and recomposes whenever it changes. Taps on the board call updateNote,
 * the settings button calls toggleSettings, and the string and fret checkboxes pass their index to
 * toggleString or toggleFret, so the view model holds all state and these composables only read
 * it. Fretboard lays out one weighted column per Constants.FRETS entry, holding inlay dots, string
 * lines and the note marker, then a fret wire; FretSettings uses the same weightForFret so its
 * checkboxes line up roughly with those columns.
 */
package com.altarel.fretfret

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.viewmodel.compose.viewModel
import com.altarel.fretfret.ui.theme.FretfretTheme

/**
 * The preferencesDataStore delegate yields one DataStore per process, backed by a preferences file
 * named "settings", however many Context instances read the property.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "settings"
)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI is the Fretfret composable; its default viewModel() argument resolves the
        // view model scoped to this activity, so state survives configuration changes.
        setContent { Fretfret() }
    }
}

@Composable
fun Fretfret(viewModel: MainViewModel = viewModel()) {
    // collectAsState subscribes to the view model's state flow, and each new value recomposes
    // everything below that reads uiState.
    val uiState by viewModel.uiState.collectAsState()

    // Open string note shifted by the fret number, wrapping around the octave
    fun noteName(note: Note): String {
        // Each STRINGS entry must appear in NOTES for this lookup to find an index; the modulo
        // then wraps past the end, e.g. with 12 names, an open string at index 7 and fret 8, (7 +
        // 8) % 12 gives index 3.
        val idx = Constants.NOTES.indexOf(Constants.STRINGS[note.string])
        return Constants.NOTES[(idx + note.fret) % Constants.NOTES.size]
    }

    FretfretTheme {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                Surface(
                    shadowElevation = 1.dp,
                    color = MaterialTheme.colorScheme.primary
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            stringResource(R.string.app_name),
                            modifier = Modifier.padding(10.dp),
                            style = MaterialTheme.typography.headlineMedium,
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                        // The button only flips a flag in the view model; the settings panels
                        // below appear or disappear when the new state is collected.
                        TextButton(onClick = { viewModel.toggleSettings() }) {
                            Image(
                                imageVector = Icons.Rounded.Settings,
                                contentDescription = "Settings",
                                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onPrimary)
                            )
                        }
                    }
                }
            },
            content = { innerPadding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Settings sit above the board, so opening them pushes the fretboard down
                    // instead of covering it.
                    if (uiState.showSettings) {
                        StringSettings(uiState.stringSettings) { viewModel.toggleString(it) }
                        FretSettings(uiState.fretSettings) { viewModel.toggleFret(it) }
                    }
                    // The padding and click handler are applied to the board's inner Row, so a tap
                    // anywhere on the board asks the view model for the next note.
                    Fretboard(Modifier.padding(10.dp).clickable { viewModel.updateNote() }, uiState.note)
                    // The note name shows only while a note is set.
                    uiState.note?.let { note ->
                        Text(
                            noteName(note),
                            style = MaterialTheme.typography.headlineLarge
                        )
                    }
                }
            }
        )
    }
}

@Composable
fun StringSettings(
    settings: List<Boolean> = Constants.STRINGS.mapIndexed { index, _ -> index % 3 == 0 },
    toggle: (Int) -> Unit = { _ -> }
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        for (i in Constants.STRINGS.indices) {
            // Integer division splits the fretboard's 200 dp height across the strings so each
            // checkbox row matches a string's band, e.g. six strings give 33 dp rows and 198 dp in
            // total.
            val settingSize = 200 / Constants.STRINGS.size
            Row(
                modifier = Modifier.height(settingSize.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = Constants.STRINGS[i],
                    modifier = Modifier.width(10.dp)
                )
                Checkbox(
                    modifier = Modifier.padding(0.dp),
                    checked = settings[i],
                    onCheckedChange = { _ ->
                        toggle(i)
                    }
                )
            }
        }
    }
}

@Composable
fun FretSettings(
    settings: List<Boolean> = Constants.FRETS.mapIndexed { index, _ -> index % 3 == 0 },
    toggle: (Int) -> Unit = { _ -> }
) {
    Row(
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        for (i in Constants.FRETS.indices) {
            Column(
                modifier = Modifier.weight(weightForFret(i)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Checkbox(
                    modifier = Modifier.padding(
                        start = 12.dp,
                        top = 0.dp,
                        end = 15.dp,
                        bottom = 0.dp
                    ),
                    checked = settings[i],
                    onCheckedChange = { _ ->
                        toggle(i)
                    }
                )
                Text(
                    text = Constants.FRETS[i],
                    modifier = Modifier.absoluteOffset(x = 0.dp, y = (-10).dp),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Visible
                )
            }
        }
    }
}

@Composable
fun Fretboard(modifier: Modifier = Modifier, note: Note?) {
    Surface(
        tonalElevation = 0.dp,
        shadowElevation = 1.dp,
        color = MaterialTheme.colorScheme.surfaceVariant,
        shape = RoundedCornerShape(5.dp)
    ) {
        val fretColor = MaterialTheme.colorScheme.onSurfaceVariant
        val stringColor = MaterialTheme.colorScheme.outline
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(200.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Index 0 is the open-string column, and its thicker divider acts as the nut.
            for (i in Constants.FRETS.indices) {
                val thickness = if (i == 0) 12.dp else 6.dp
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(weightForFret(i)),
                    contentAlignment = Alignment.TopStart
                ) {
                    Dots(i, stringColor)
                    Strings(
                        i,
                        if (note != null && i == note.fret) note.string else null,
                        fretColor,
                        stringColor
                    )

                }
                // The fret wire is a fixed-width divider drawn after each weighted column; weights
                // share only the width left once all wires are placed.
                Divider(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(thickness)
                        .align(Alignment.CenterVertically),
                    color = fretColor
                )
            }
        }
    }
}

@Composable
fun Strings(
    fretIdx: Int,
    noteAt: Int?,
    color: Color,
    openStringColor: Color
) {
    val noteSize = 20.dp
    val stringWeight = 1f
    val stringThickness = 2.dp
    // Equal weights of 1f give each string the same share of the column's height, in STRINGS order
    // from top to bottom.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        for (stringIndex in Constants.STRINGS.indices) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(stringWeight),
                contentAlignment = Alignment.Center
            ) {
                Divider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = stringThickness,
                    color = if (fretIdx == 0) openStringColor else color
                )
                // The marker box is centered on the string line, since the enclosing Box centers
                // its children.
                if (noteAt == stringIndex) {
                    Box(
                        modifier = Modifier
                            .width(noteSize)
                            .height(noteSize)
                            .background(color, shape = CircleShape)
                    )
                }
            }
        }
    }
}

@Composable
fun Dots(fretIdx: Int, color: Color) {
    val fullFrets = 12
    val dotSize = 10.dp
    val dots = intArrayOf(3, 5, 7, 9)
    // Single inlays sit at fret indices 3, 5, 7 and 9; index 0 is the open column, so these match
    // the fret numbers.
    if (fretIdx in dots) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .width(dotSize)
                    .height(dotSize)
                    .background(color, shape = CircleShape)
            )
        }
    } else if (fretIdx == fullFrets) {
        // SpaceAround places the two dots near a quarter and three quarters of the height; the
        // opposite 16 dp offsets then pull them toward the middle.
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceAround,
        ) {
            Box(
                modifier = Modifier
                    .width(dotSize)
                    .height(dotSize)
                    .absoluteOffset(x = 0.dp, y = 16.dp)
                    .background(color, shape = CircleShape)
            )
            Box(
                modifier = Modifier
                    .width(dotSize)
                    .height(dotSize)
                    .absoluteOffset(x = 0.dp, y = (-16).dp)
                    .background(color, shape = CircleShape)
            )
        }
    }
}

// Frets narrow towards the body; the open-string column gets half width
fun weightForFret(fretIdx: Int): Float {
    // Weight drops by one per fret, e.g. index 1 gives 23, 11 gives 13 and 12 gives 12, while
    // index 0 gives 24 / 2 = 12; indices must stay below 24 to keep the weight positive, as
    // Compose accepts only positive weights.
    val initialWeight = 24f - 1f * fretIdx
    return if (fretIdx == 0) initialWeight / 2 else initialWeight
}
