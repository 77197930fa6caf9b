/*
 * Provides an in-app numeric keypad for Compose screens. BizKeypadHost creates one controller,
 * exposes it to its content through LocalBizKeypad, and slides a pad up from the bottom while the
 * controller reports it is open. The pad keeps no text of its own: it reads the field's label,
 * kind and value from the controller's current spec. Each key works out the new string, through
 * press for digits or dropLast for delete, and passes it to spec.change. The header then reflects
 * it on the next recomposition. Done and system back both call controller.close.
 */
package com.galtatec.bridgepay.business.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Keyboard types served by the in-app numpad. */
val BizKeypadKeyboards =
    setOf(KeyboardType.Number, KeyboardType.Decimal, KeyboardType.Phone, KeyboardType.NumberPassword)

/**
 * Defaults to null, so content composed outside a BizKeypadHost gets no controller and must handle
 * the null case.
 */
val LocalBizKeypad = compositionLocalOf<BizKeypadController?> { null }

/**
 * Wraps the content and provides a [BizKeypadController]; while the controller is open, an
 * in-app numeric keypad slides in at the bottom.
 */
@Composable
fun BizKeypadHost(content: @Composable () -> Unit) {
    // remember keeps a single controller for the host's lifetime, so the content and the pad below
    // always share the same instance across recompositions.
    val controller = remember { BizKeypadController() }
    Box(modifier = Modifier.fillMaxSize()) {
        // Content is placed first in the Box, so the pad, added after it, is drawn on top of the
        // content rather than pushing it up.
        CompositionLocalProvider(LocalBizKeypad provides controller) { content() }

        // Keeps the last spec so the pad still has content during its exit animation.
        var shown by remember { mutableStateOf<BizKeypadSpec?>(null) }
        // This write runs during composition whenever spec is non-null, so shown follows each new
        // spec and is left untouched once spec becomes null.
        controller.spec?.let { shown = it }
        // The offset lambda returns the full height, so the pad starts and ends entirely below the
        // bottom edge; slide and fade both take 220 ms.
        AnimatedVisibility(
            visible = controller.isOpen,
            enter = slideInVertically(tween(220)) { it } + fadeIn(tween(220)),
            exit = slideOutVertically(tween(220)) { it } + fadeOut(tween(220)),
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            // Only composed while the pad is visible, and enabled only while open, so back presses
            // during the exit animation reach the screen instead.
            BackHandler(enabled = controller.isOpen) { controller.close() }
            // shown is null only before any spec has been set, in which case the pad area stays
            // empty.
            shown?.let { BizKeypad(it, onDone = controller::close) }
        }
    }
}

@Composable
private fun BizKeypad(spec: BizKeypadSpec, onDone: () -> Unit) {
    // Any other kind gets an empty string, which BizPadKey renders as a disabled blank cell in the
    // bottom-left corner.
    val decimalKey = when (spec.kind) {
        BizKeypadKind.DECIMAL -> "."
        BizKeypadKind.PHONE -> "+"
        else -> ""
    }
    Surface(
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 16.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // Keeps the bottom key row above the system navigation bar when the pad sits at the
        // screen's bottom edge.
        Column(modifier = Modifier.navigationBarsPadding()) {
            // Header: live field value with a blinking caret + Done.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight gives the label and value all width left after the Done button, keeping
                // Done pinned to the right.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        spec.label,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // PIN fields show one bullet per character, so a value of "1234" appears
                        // as four dots.
                        Text(
                            if (spec.isPin) "•".repeat(spec.value.length) else spec.value,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                        )
                        // The caret sits directly after the value text, so it moves right as
                        // digits are added.
                        BizCaret()
                    }
                }
                TextButton(onClick = onDone, shape = RoundedCornerShape(12.dp)) { Text("Done") }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

            // 3×4 keypad on equal-weight full-width rows.
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // For a DECIMAL field the last row reads ".", "0", "del"; for PHONE it reads "+",
                // "0", "del".
                listOf(
                    listOf("1", "2", "3"),
                    listOf("4", "5", "6"),
                    listOf("7", "8", "9"),
                    listOf(decimalKey, "0", "del"),
                ).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Each key takes weight 1f inside this row, so the three cells share the
                        // width equally even when one is blank.
                        row.forEach { key -> BizPadKey(key, spec) }
                    }
                }
            }
        }
    }
}

// Blinking caret after the value, so it reads as a live field.
@Composable
private fun BizCaret() {
    // Alpha goes from 1 to 0 over 600 ms and then back, a 1200 ms blink cycle that repeats while
    // the caret is composed.
    val blink = rememberInfiniteTransition(label = "caret")
    val caretAlpha by blink.animateFloat(
        initialValue = 1f, targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "caret",
    )
    Box(
        modifier = Modifier
            .padding(start = 3.dp)
            .size(width = 2.dp, height = 20.dp)
            .alpha(caretAlpha)
            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(1.dp)),
    )
}

@Composable
private fun RowScope.BizPadKey(key: String, spec: BizKeypadSpec) {
    // Both click paths give haptic feedback: a light tick on tap and a long-press pulse when
    // clearing.
    val haptics = LocalHapticFeedback.current
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // Keys shrink to 94% while held. With indication set to null below, this scale is the only
    // visual press feedback.
    val scale by animateFloatAsState(if (pressed) 0.94f else 1f, label = "key press")
    // The blank placeholder is never clickable, and delete is disabled while the value is empty.
    val enabled = key != "" && !(key == "del" && spec.value.isEmpty())
    // Delete and blank cells get no fill, so only character keys show the surfaceVariant tile.
    val bg = if (key == "del" || key.isBlank()) Color.Transparent else MaterialTheme.colorScheme.surfaceVariant
    Box(
        modifier = Modifier
            .weight(1f)
            .scale(scale)
            .height(54.dp)
            .background(bg, RoundedCornerShape(18.dp))
            .combinedClickable(
                interactionSource = src,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onLongClickLabel = if (key == "del") "Clear" else null,
                onLongClick = if (key == "del") {
                    {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        // A long press on delete clears the whole value in one step.
                        spec.change("")
                    }
                } else {
                    // Other keys get no long-press action, so holding them just counts as a normal
                    // click.
                    null
                },
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    spec.change(if (key == "del") spec.value.dropLast(1) else press(spec.kind, spec.value, key))
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        when {
            key == "del" -> Icon(
                Icons.AutoMirrored.Outlined.Backspace,
                contentDescription = "Delete",
                tint = MaterialTheme.colorScheme.onSurface,
            )
            key.isBlank() -> Unit // placeholder keeps the equal-width grid aligned
            else -> Text(
                key,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * Returns the next value without side effects and returns value unchanged whenever a key is
 * rejected. For example, "." on an empty DECIMAL field gives "0.", and a second "." is ignored.
 */
private fun press(kind: BizKeypadKind, value: String, key: String): String = when {
    // At most one decimal point, and only in decimal mode.
    key == "." -> if (kind == BizKeypadKind.DECIMAL && '.' !in value) value.ifEmpty { "0" } + "." else value
    // International prefix: a single "+" typed first (phone mode).
    key == "+" -> if (kind == BizKeypadKind.PHONE && value.isEmpty()) "+" else value
    // Digit keys in decimal mode. The integer part has no length cap.
    kind == BizKeypadKind.DECIMAL -> {
        // Worked case: for "12.3" the dot index is 2 and 4 - 2 = 2, so "4" gives "12.34". Then 5 -
        // 2 = 3 > 2, so further digits are ignored.
        val dot = value.indexOf('.')
        // Cap to 2 digits after the decimal point.
        if (dot >= 0 && value.length - dot > 2) value else value + key
    }
    // Only digits count toward the limit, so "+" plus up to 15 digits is accepted.
    kind == BizKeypadKind.PHONE -> if (value.count { it.isDigit() } >= 15) value else value + key
    // PIN input stops at six characters, whatever was typed.
    kind == BizKeypadKind.PIN -> if (value.length >= 6) value else value + key
    // Plain number mode appends without any length limit. Digit keys for any other kind leave the
    // value unchanged.
    kind == BizKeypadKind.NUMBER -> value + key
    else -> value
}
