/*
 * Two Compose forms drive the login flow. The first collects a business code, phone and PIN and
 * passes them to vm.login. The second takes the one-time code of a login from a new device. Both
 * read vm.busy to block a repeat submission, and their back and Cancel actions call into the view
 * model instead of popping navigation.
 */
package com.galtatec.bridgepay.business.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.galtatec.bridgepay.business.BizViewModel

/** Short code, phone and PIN of an operator. */
@Composable
fun LoginScreen(vm: BizViewModel) = BizScreen("Log in", onBack = { vm.goWelcome() }) {
    // The field starts from loginPrefillCode only when no saved value exists. rememberSaveable
    // keeps typed text across rotation.
    var code by rememberSaveable { mutableStateOf(vm.loginPrefillCode) }
    var phone by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    BizField(code, { code = it }, "Business code", KeyboardType.Number)
    BizField(phone, { phone = it }, "Phone", KeyboardType.Phone)
    BizField(pin, { pin = it }, "PIN", KeyboardType.NumberPassword)
    // Code and phone are trimmed, but the PIN goes as typed. The button stays disabled while
    // vm.busy is true, so a second tap cannot start a parallel login.
    Button(onClick = { vm.login(code.trim(), phone.trim(), pin) }, Modifier.fillMaxWidth(), enabled = !vm.busy) {
        Text("Log in")
    }
}

/** The second step of a login from a new device: the one-time code. */
@Composable
fun OtpScreen(vm: BizViewModel) = BizScreen("Verify it's you", onBack = { vm.cancelOtp() }) {
    var code by rememberSaveable { mutableStateOf("") }
    // The test-mode code, when the backend gives one, is filled in.
    LaunchedEffect(vm.otpDevCode) { vm.otpDevCode?.let { code = it } }
    // A blank otpHint falls back to the words "your phone".
    Text("Enter the code sent to ${vm.otpHint.ifBlank { "your phone" }}.")
    vm.otpDevCode?.let { Text("Test code: $it") }
    BizField(code, { code = it }, "Code", KeyboardType.Number)
    Button(onClick = { vm.verifyOtp(code) }, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("Verify") }
    TextButton(onClick = { vm.resendOtp() }, enabled = !vm.busy) { Text("Resend code") }
    // Cancel is not gated by busy, so the user can leave even while a verify or resend is running.
    TextButton(onClick = { vm.cancelOtp() }) { Text("Cancel") }
}
