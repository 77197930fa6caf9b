/*
 * Runs business sign-up as three saved steps and builds the application body. BizSignupFlow holds
 * the phone, business name, code and step number. Step 1 calls vm.signupStart and step 2 takes the
 * code. Step 3 is KybForm, which gathers owner details and four documents, checks the date of
 * birth with dobError and sends everything through vm.signupSubmit. A rejected code returns the
 * user to step 2 with the message, and success moves vm.authStep to STATUS, where
 * ApplicationStatusScreen shows the application and offers sign-in once it is approved.
 */
package com.galtatec.bridgepay.business.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.galtatec.bridgepay.business.BizViewModel
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONObject

/**
 * Private to this file; equal only when key, label and short match.
 */
private data class ReqDoc(val key: String, val label: String, val short: String)

/** A specific DOB problem (e.g. the day typed is impossible for that month). */
private enum class DobFault { FORMAT, MONTH, DAY, YEAR, FUTURE }

/**
 * The order here is the order on screen. The key names the slot in vm.signupDocs and the field in
 * the submitted documents object.
 */
private val reqDocs = listOf(
    ReqDoc("id_front", "ID card, front", "ID front"),
    ReqDoc("id_back", "ID card, back", "ID back"),
    ReqDoc("selfie", "Selfie of the owner", "Selfie"),
    ReqDoc("business_permit", "Business permit", "Permit"),
)

private fun dobFault(dob: String, today: LocalDate): DobFault? {
    // The whole trimmed text must match, so 1990-1-5, or a date followed by a time, fails as
    // FORMAT.
    val m = Regex("""(\d{4})-(\d{2})-(\d{2})""").matchEntire(dob.trim()) ?: return DobFault.FORMAT
    val (y, mo, d) = m.destructured.toList().map(String::toInt)
    return when {
        // The month is checked first because YearMonth.of throws for a month outside 1..12.
        mo !in 1..12 -> DobFault.MONTH
        y < 1900 -> DobFault.YEAR
        // lengthOfMonth accounts for leap years: 2024-02-29 passes, while 2023-02-29 fails as DAY
        // because February 2023 has 28 days. A day of 00 also fails.
        d !in 1..YearMonth.of(y, mo).lengthOfMonth() -> DobFault.DAY
        // isAfter is strict, so today's date is accepted.
        LocalDate.of(y, mo, d).isAfter(today) -> DobFault.FUTURE
        else -> null
    }
}

/** What is wrong with a date of birth typed as YYYY-MM-DD, or null when it is a real past date. */
internal fun dobError(dob: String, today: LocalDate = LocalDate.now()): String? = when (dobFault(dob, today)) {
    DobFault.FORMAT -> "Enter the date of birth as YYYY-MM-DD."
    DobFault.MONTH -> "The month must be 01 to 12."
    DobFault.DAY -> "That month has no such day."
    DobFault.YEAR -> "Check the year of birth."
    DobFault.FUTURE -> "The date of birth is in the future."
    null -> null
}

/** Sign-up of a business: phone and name, the one-time code, then the owner and documents. */
@Composable
fun BizSignupFlow(vm: BizViewModel, onBackToWelcome: () -> Unit, onSignIn: () -> Unit) {
    // Steps are 1, 2 and anything else for the form. Every field here survives rotation through
    // rememberSaveable.
    var step by rememberSaveable { mutableIntStateOf(1) }
    var phone by rememberSaveable { mutableStateOf("") }
    var business by rememberSaveable { mutableStateOf("") }
    var otp by rememberSaveable { mutableStateOf("") }
    var otpError by rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { vm.sweepCameraTempsOnce() }
    // Each step keeps what was entered while another one shows.
    val steps = rememberSaveableStateHolder()
    // The key is the step number. KybForm's fields are saved under key 3 and come back when step 3
    // shows again.
    steps.SaveableStateProvider(step) { when (step) {
        1 -> BizScreen("Create business", onBackToWelcome) {
            BizField(phone, { phone = it }, "Phone", KeyboardType.Phone)
            BizField(business, { business = it }, "Business name")
            // Inputs are trimmed before they are sent. On success, the code field is filled from
            // signupDebugOtp, or emptied, before moving to step 2.
            Button(onClick = { vm.signupStart(phone.trim(), business.trim()) { otp = vm.signupDebugOtp.orEmpty(); step = 2 } },
                Modifier.fillMaxWidth(), enabled = !vm.busy && phone.isNotBlank() && business.isNotBlank()) { Text("Send code") }
            TextButton(onClick = onSignIn) { Text("I already have an account") }
        }
        2 -> BizScreen("Confirm your phone", { step = 1 }) {
            Text("Enter the code sent to $phone.")
            vm.signupDebugOtp?.let { Text("Test code: $it") }
            // Typing clears any error left by a rejected code.
            BizField(otp, { otp = it; otpError = null }, "Code", KeyboardType.Number)
            ErrorText(otpError)
            // The code is not checked here. It goes out with the form in step 3, and a rejection
            // comes back through onOtpRejected.
            Button(onClick = { step = 3 }, Modifier.fillMaxWidth(), enabled = otp.isNotBlank()) { Text("Continue") }
        }
        else -> KybForm(vm, phone, business, otp, onBack = { step = 2 },
            onOtpRejected = { otpError = it; step = 2 })
    } }
}

@Composable
private fun KybForm(vm: BizViewModel, phone: String, business: String, otp: String,
                    onBack: () -> Unit, onOtpRejected: (String) -> Unit) = BizScreen("Owner and documents", onBack) {
    var owner by rememberSaveable { mutableStateOf("") }
    var idNumber by rememberSaveable { mutableStateOf("") }
    var dob by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // Records which document the next gallery or camera result belongs to. It is set just before
    // each launch.
    var slot by rememberSaveable { mutableStateOf("") }
    // Not saveable. If it is lost while the camera app is open, the result below is dropped.
    var capture by remember { mutableStateOf<Uri?>(null) }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { vm.ingestSignupDoc(slot, it) }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = capture ?: return@rememberLauncherForActivityResult
        // A taken photo is ingested with tmp set to the same uri. A cancelled capture goes to
        // discardCameraCapture.
        if (ok) vm.ingestSignupDoc(slot, uri, tmp = uri) else vm.discardCameraCapture(uri)
        capture = null
    }
    BizField(owner, { owner = it }, "Owner's full name")
    BizField(idNumber, { idNumber = it }, "ID number", KeyboardType.Number)
    BizField(dob, { dob = it; error = null }, "Date of birth (YYYY-MM-DD)")
    BizField(pin, { pin = it }, "Owner PIN", KeyboardType.NumberPassword)
    Text("Documents", style = MaterialTheme.typography.titleMedium)
    vm.signupDocError?.let { ErrorText(it) }
    reqDocs.forEach { d ->
        val state = when {
            vm.isDocPreparing(d.key) -> "preparing…"
            vm.isDocUnreadable(d.key) -> "can't be read, pick another"
            d.key in vm.signupRejectedDocs -> "rejected, take it again"
            d.key in vm.signupDocs -> "added"
            else -> "missing"
        }
        Text("${d.label}: $state")
        Row {
            TextButton(onClick = { slot = d.key; gallery.launch("image/*") }) { Text("${d.short}: gallery") }
            OutlinedButton(onClick = {
                slot = d.key
                vm.newCameraCaptureUri().also { capture = it; camera.launch(it) }
            }) { Text("${d.short}: camera") }
        }
    }
    ErrorText(error)
    Button(onClick = {
        error = dobError(dob)
        if (error == null) {
            val docs = JSONObject().apply { vm.signupDocs.forEach { (k, v) -> put(k, v) } }
            // Phone and business name were trimmed in step 1. Owner and dob are trimmed here,
            // while the ID number and PIN are sent as typed.
            val body = JSONObject().put("msisdn", phone).put("business_name", business).put("otp", otp)
                .put("owner_name", owner.trim()).put("id_number", idNumber).put("dob", dob.trim())
                .put("pin", pin).put("session_id", vm.signupSessionId).put("documents", docs)
            // A document rejection shows in the slots (signupDocError, signupRejectedDocs).
            vm.signupSubmit(body, onDocsRejected = {}, onOtpRejected = onOtpRejected,
                onDone = { vm.authStep = BizViewModel.AuthStep.STATUS })
        }
    }, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("Submit application") }
}

/** A filed application: its status and review note; sign in once approved, or drop it. */
@Composable
fun ApplicationStatusScreen(vm: BizViewModel) = BizScreen("Your application", null) {
    // Refreshes on first show and again whenever the pending phone changes.
    LaunchedEffect(vm.pendingMsisdn) { vm.refreshStatus() }
    Text("Phone: ${vm.pendingMsisdn}")
    Text("Business code: ${vm.pendingCode}")
    Text("Status: ${vm.appStatus}", style = MaterialTheme.typography.titleMedium)
    if (vm.appNote.isNotBlank()) Text("Review note: ${vm.appNote}")
    // Only approved offers sign-in. Any other status offers another check, which is disabled while
    // one is running.
    if (vm.appStatus == "approved") {
        Button(onClick = { vm.statusSignIn() }, Modifier.fillMaxWidth()) { Text("Sign in") }
    } else {
        OutlinedButton(onClick = { vm.refreshStatus() }, Modifier.fillMaxWidth(), enabled = !vm.statusBusy) {
            Text(if (vm.statusBusy) "Checking…" else "Check status")
        }
    }
    // Both buttons drop the application. They differ only in where the user goes next: a new
    // sign-up or the welcome screen.
    TextButton(onClick = { vm.clearApplication(BizViewModel.AuthStep.SIGNUP) }) { Text("Start a new application") }
    TextButton(onClick = { vm.clearApplication(BizViewModel.AuthStep.WELCOME) }) { Text("Back to welcome") }
}
