/*
 * Shared building blocks for screens. BizScreen gives every screen the same title row and
 * scrolling column. BizField shows a plain system-keyboard text field, except for numeric kinds
 * when a keypad is provided through LocalBizKeypad. In that case it shows a read-only field whose
 * tap opens the keypad, with a spec that always reads the field's latest value and callback.
 * LoadNote and ErrorText supply the status lines for lists and forms.
 */
package com.galtatec.bridgepay.business.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.galtatec.bridgepay.business.BizViewModel

/** A screen: a title row (with Back when [onBack] is given) over scrolling content. */
@Composable
fun BizScreen(title: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after verticalScroll, so it scrolls along with the content. The content gets
    // 12dp between items because it runs in this Column's scope.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            onBack?.let { IconButton(onClick = it) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") } }
            Text(title, style = MaterialTheme.typography.headlineMedium)
        }
        content()
    }
}

/** The app's text field. A numeric [keyboard] (see [BizKeypadKeyboards]) opens the in-app keypad
 *  on tap, with the rules of its [BizKeypadKind]; other fields use the system keyboard. */
@Composable
fun BizField(value: String, onChange: (String) -> Unit, label: String, keyboard: KeyboardType = KeyboardType.Text) {
    // NumberPassword marks a PIN field: it is masked and given the PIN keypad kind.
    val pin = keyboard == KeyboardType.NumberPassword
    val mask = if (pin) PasswordVisualTransformation() else VisualTransformation.None
    val keypad = LocalBizKeypad.current
    // With no keypad in scope, or with a non-keypad keyboard, the field is edited with the system
    // keyboard.
    if (keypad == null || keyboard !in BizKeypadKeyboards) {
        OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
            visualTransformation = mask, keyboardOptions = KeyboardOptions(keyboardType = keyboard))
        return
    }
    // Any other keypad keyboard, such as Number, falls through to NUMBER.
    val kind = when (keyboard) {
        KeyboardType.Decimal -> BizKeypadKind.DECIMAL
        KeyboardType.Phone -> BizKeypadKind.PHONE
        KeyboardType.NumberPassword -> BizKeypadKind.PIN
        else -> BizKeypadKind.NUMBER
    }
    // These State holders let a spec built once read the latest value, callback and label after
    // every recomposition.
    val valueState = rememberUpdatedState(value)
    val changeState = rememberUpdatedState(onChange)
    val labelState = rememberUpdatedState(label)
    // The spec is rebuilt only when kind changes. Any() is a new object each time, so each field's
    // spec has its own identity.
    val spec = remember(kind) { BizKeypadSpec(Any(), valueState, changeState, labelState, kind, pin) }
    Box(Modifier.fillMaxWidth()) {
        // Read-only, with a no-op onChange. Text changes arrive only through the keypad and
        // changeState.
        OutlinedTextField(value, {}, Modifier.fillMaxWidth(), readOnly = true, label = { Text(label) },
            singleLine = true, visualTransformation = mask)
        // Placed after the field so that it lies on top and takes every tap, which would otherwise
        // focus the text field.
        Box(Modifier.matchParentSize().clickable { keypad.open(spec) })
    }
}

/** What a list shows while it loads, after a failure (with retry) or when it is empty. */
@Composable
fun LoadNote(state: BizViewModel.Load, empty: Boolean, emptyText: String, retry: () -> Unit) {
    // Loading and error take precedence over empty. A loaded, non-empty list shows nothing here.
    when {
        state == BizViewModel.Load.LOADING -> Text("Loading…")
        state == BizViewModel.Load.ERROR -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Could not load.", color = MaterialTheme.colorScheme.error)
            TextButton(onClick = retry) { Text("Retry") }
        }
        empty -> Text(emptyText)
    }
}

/** An error line under a form. */
@Composable
fun ErrorText(message: String?) {
    message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
