/*
 * Gates a restored session behind the system biometric check. LockScreen calls onUnlock once when
 * it appears and again on each tap of Unlock. showBiometricPrompt opens the system prompt and
 * calls its onSuccess only when a biometric is recognised.
 */
package com.galtatec.bridgepay.business

import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** Covers a restored session until the biometric check passes; asks once on show. */
@Composable
fun LockScreen(onUnlock: () -> Unit) {
    // Keyed on Unit, this runs once each time the screen enters composition, so the prompt opens
    // without a tap. The Unlock button below asks again after a cancel.
    LaunchedEffect(Unit) { onUnlock() }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("App locked", style = MaterialTheme.typography.headlineMedium)
            Text("Confirm it's you to continue.")
            Button(onClick = onUnlock) { Text("Unlock") }
        }
    }
}

/** The system biometric prompt; [onSuccess] runs once the user is recognised. */
fun showBiometricPrompt(activity: FragmentActivity, onSuccess: () -> Unit) {
    val callback = object : BiometricPrompt.AuthenticationCallback() {
        // Only success is handled. Errors, cancels and unrecognised tries reach the base class's
        // empty methods, so the lock stays up.
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
    }
    // The main executor delivers the callback on the UI thread, where onSuccess can change Compose
    // state.
    BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock")
            .setSubtitle("Confirm it's you")
            .setNegativeButtonText("Cancel")
            .build()
    )
}
