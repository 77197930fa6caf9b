/*
 * Draws a modal form as plain composables rather than a separate dialog window. BizFormDialog lays
 * a dimmed full-screen scrim, centres a rounded Surface on it, and hands four slot lambdas to
 * BizFormDialogContent, whose Content arranges them in a padded column. Back presses and the
 * Cancel button both call onDismiss, and only the confirm button calls onConfirm.
 */
package com.galtatec.bridgepay.business.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the four slots. Only confirmButton is required, and a null title, text or dismissButton is
 * left out of the layout.
 */
internal class BizFormDialogContent(
    private val title: (@Composable () -> Unit)?,
    private val text: (@Composable () -> Unit)?,
    private val dismissButton: (@Composable () -> Unit)?,
    private val confirmButton: @Composable () -> Unit,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(all = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each optional slot is wrapped so its content picks up a theme colour by default:
            // onSurface for the title here, onSurfaceVariant for the body below.
            title?.let {
                CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
                    it()
                }
            }
            text?.let {
                CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant) {
                    it()
                }
            }
            // Buttons pack against the right edge with 8dp gaps, so confirm, drawn last, sits
            // rightmost.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                dismissButton?.invoke()
                confirmButton()
            }
        }
    }
}

/** The app's form dialog, drawn over the screen (under the in-app keypad, so its numeric fields can
 *  use it): [fields], then Cancel and [confirm]. */
@Composable
internal fun BizFormDialog(title: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit,
                           fields: @Composable () -> Unit) {
    // Active while the dialog is in composition, so the system back gesture dismisses it instead
    // of leaving the screen.
    BackHandler(onBack = onDismiss)
    // The empty clickable consumes taps on the scrim so they never reach the screen beneath, which
    // also means tapping outside does not dismiss.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)).clickable(onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        Surface(Modifier.padding(24.dp), shape = RoundedCornerShape(24.dp)) {
            BizFormDialogContent(
                title = { Text(title, style = MaterialTheme.typography.titleLarge) },
                text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { fields() } },
                dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
                confirmButton = { Button(onClick = onConfirm) { Text(confirm) } },
            ).Content()
        }
    }
}
