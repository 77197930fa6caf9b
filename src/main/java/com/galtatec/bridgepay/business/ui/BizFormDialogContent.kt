package com.galtatec.bridgepay.business.ui

import androidx.compose.foundation.layout.Arrangement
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
            // A null title or text emits nothing, so no 16dp gap is reserved for it.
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
            // Alignment.End packs the buttons against the right edge, 8dp apart, instead of
            // spreading them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Dismiss is emitted before confirm, so it sits to its left; a null dismissButton
                // leaves confirm alone at the right edge.
                dismissButton?.invoke()
                confirmButton()
            }
        }
    }
}
