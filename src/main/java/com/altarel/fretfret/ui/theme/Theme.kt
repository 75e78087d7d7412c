/*
 * Wraps content in a MaterialTheme with its default colors and type.
 */
package com.altarel.fretfret.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun FretfretTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
