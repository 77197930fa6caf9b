/*
 * These Compose screens move money: the transaction history with reversal, settle, pay supplier
 * and request money. The PIN-guarded actions share one path. The form collects input, then
 * moneySubmit checks the amount and calls the view-model action with the amount and any OTP code.
 * The result goes to a MoneyAuth, whose otpHint, otpPrefill and error MoneyAuthFields displays.
 * When apply returns true, the screen's done step runs and MoneyAuth is reset, so the next
 * submission starts without a code. SettleScreen and PaySupplierScreen are MoneyScreen set up with
 * their kinds, target labels and view-model call.
 */
package com.galtatec.bridgepay.business.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.navigation.NavController
import com.galtatec.bridgepay.business.BizViewModel
import com.galtatec.bridgepay.business.data.BizTxn

/** PIN of a money action, then the code of its OTP step when the backend asks, with the error. */
@Composable
private fun MoneyAuthFields(auth: MoneyAuth, pin: String, onPin: (String) -> Unit, otp: String, onOtp: (String) -> Unit) {
    // Copies otpPrefill into the code field whenever it changes, going through onOtp so the
    // caller's own state is set.
    LaunchedEffect(auth.otpPrefill) { auth.otpPrefill?.let(onOtp) }
    BizField(pin, onPin, "PIN", KeyboardType.NumberPassword)
    // The code field exists only while otpHint is non-null.
    auth.otpHint?.let { hint ->
        Text("Enter the code sent to ${hint.ifBlank { "your phone" }}.")
        BizField(otp, onOtp, "Code", KeyboardType.Number)
    }
    ErrorText(auth.error)
}

/** An amount typed in a field, when it is a number above zero. */
private fun positiveAmount(typed: String) = typed.toDoubleOrNull()?.takeIf { it > 0 }

/**
 * Runs a money action through [auth]: an empty amount stops here; the OTP code goes along once the
 * backend has asked for one; [done] runs when the action is through.
 */
private fun moneySubmit(
    vm: BizViewModel, auth: MoneyAuth, amount: String?, otp: String, done: () -> Unit,
    action: (Double, String?, (BizViewModel.MoneyUi) -> Unit) -> Unit,
) {
    // A null amount, as the reversal dialog passes, skips the check and sends 0.0. A typed amount
    // must parse above zero: "0" or "abc" sets the error and returns before any call, while "12.5"
    // goes on as 12.5.
    val value = if (amount == null) 0.0 else positiveAmount(amount)
        ?: run { auth.error = "Enter an amount."; return }
    // The OTP text is sent only while auth.otpHint is set, and null otherwise, so a first
    // submission never carries a leftover code.
    action(value, otp.takeIf { auth.otpHint != null }) { res ->
        if (auth.apply(res, vm)) {
            // Reached only when auth.apply returns true. done runs just for a MoneyUi.Done result,
            // but auth is reset in both cases. A false result leaves the fields and error as they
            // are.
            if (res is BizViewModel.MoneyUi.Done) done()
            auth.reset()
        }
    }
}

/** Recent transactions; a sent payout can be reversed with the PIN. */
@Composable
fun TransactionsScreen(vm: BizViewModel, nav: NavController) {
    // The transaction picked for reversal. A non-null value opens the dialog drawn over the list
    // in the same Box. It uses plain remember, so it is lost on recreation.
    var reversing by remember { mutableStateOf<BizTxn?>(null) }
    // The Unit key loads once on entering, not on every recomposition. The same call is the
    // LoadNote retry below.
    LaunchedEffect(Unit) { vm.loadTransactions() }
    Box(Modifier.fillMaxSize()) {
        BizScreen("Transactions", { nav.popBackStack() }) {
            LoadNote(vm.txnsState, vm.txns.isEmpty(), "No transactions yet.") { vm.loadTransactions() }
            vm.txns.forEach { t ->
                Column {
                    // Only direction "out" gets a minus sign; any other value shows as a plus.
                    val sign = if (t.direction == "out") "-" else "+"
                    Text("${t.type.replace('_', ' ')} · ${t.counterparty}", style = MaterialTheme.typography.titleMedium)
                    Text("$sign${BizViewModel.money(t.amount)} · ${t.state} · ${t.date} · ${t.code}")
                    // Only completed outgoing transactions offer a reversal.
                    if (t.direction == "out" && t.state == "completed") {
                        TextButton(onClick = { reversing = t }) { Text("Reverse ${t.code}") }
                    }
                    HorizontalDivider()
                }
            }
        }
        reversing?.let { t ->
            val auth = remember(t) { MoneyAuth() }
            var pin by remember(t) { mutableStateOf("") }
            var otp by remember(t) { mutableStateOf("") }
            // A null amount makes moneySubmit skip the amount check, and the lambda ignores the
            // 0.0 it receives and reverses by transaction code. On done, the dialog closes, a
            // snackbar shows and the list reloads.
            BizFormDialog("Reverse ${t.code}", "Reverse", onDismiss = { reversing = null }, onConfirm = {
                moneySubmit(vm, auth, null, otp, done = {
                    reversing = null; vm.setSnackbar("Reversed ${t.code}."); vm.loadTransactions()
                }) { _, code, on -> vm.reverse(t.code, pin, code, on) }
            }) {
                Text("${BizViewModel.money(t.amount)} to ${t.counterparty} comes back to your balance.")
                MoneyAuthFields(auth, pin, { pin = it }, otp, { otp = it })
            }
        }
    }
}

/** The amount, PIN and OTP step shared by settle and pay supplier. */
@Composable
private fun MoneyScreen(
    vm: BizViewModel, nav: NavController, title: String, kinds: List<Pair<String, String>>, targetLabel: (String) -> String,
    button: String, sent: String, action: (kind: String, target: String, Double, String, String?, (BizViewModel.MoneyUi) -> Unit) -> Unit,
) = BizScreen(title, { nav.popBackStack() }) {
    // MoneyAuth uses plain remember while the fields are saveable. After recreation, typed values
    // return but an OTP step in progress does not.
    val auth = remember { MoneyAuth() }
    // Defaults to the first kind's key, so kinds must not be empty or first() throws.
    var kind by rememberSaveable { mutableStateOf(kinds.first().first) }
    var target by rememberSaveable { mutableStateOf("") }
    var amount by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    var otp by rememberSaveable { mutableStateOf("") }
    Row {
        // Switching kind resets auth, dropping any OTP step or error tied to the other kind of
        // target.
        kinds.forEach { (k, label) -> FilterChip(kind == k, onClick = { kind = k; auth.reset() }, label = { Text(label) }) }
    }
    // The label follows the selected kind, for example "bank" gives "Account number" on the settle
    // screen.
    BizField(target, { target = it }, targetLabel(kind), KeyboardType.Number)
    BizField(amount, { amount = it }, "Amount", KeyboardType.Decimal)
    MoneyAuthFields(auth, pin, { pin = it }, otp, { otp = it })
    // The PIN is read at click time and the target is trimmed. On Done, the sent message goes to
    // the snackbar and the screen pops.
    Button(onClick = {
        moneySubmit(vm, auth, amount, otp, done = { vm.setSnackbar(sent); nav.popBackStack() }) { value, code, on ->
            action(kind, target.trim(), value, pin, code, on)
        }
    }, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text(button) }
}

/** Settle funds to a bank account or a mobile wallet. */
@Composable
fun SettleScreen(vm: BizViewModel, nav: NavController) = MoneyScreen(vm, nav, "Settle funds",
    listOf("bank" to "Bank", "mobile" to "Mobile"), { if (it == "bank") "Account number" else "Mobile number" },
    "Settle", "Settlement sent.",
) { kind, target, amount, pin, code, on -> vm.settle(kind, target, amount, pin, code, on) }

/** Pay a supplier's till or paybill. */
@Composable
fun PaySupplierScreen(vm: BizViewModel, nav: NavController) = MoneyScreen(vm, nav, "Pay supplier",
    listOf("till" to "Till", "paybill" to "Paybill"), { if (it == "till") "Till number" else "Paybill number" },
    "Pay", "Supplier paid.",
) { kind, target, amount, pin, code, on -> vm.paySupplier(kind, target, amount, pin, code, on) }

/** Ask a customer to pay by a prompt on their phone. */
@Composable
fun RequestMoneyScreen(vm: BizViewModel, nav: NavController) = BizScreen("Request money", { nav.popBackStack() }) {
    var phone by rememberSaveable { mutableStateOf("") }
    var amount by rememberSaveable { mutableStateOf("") }
    var reference by rememberSaveable { mutableStateOf("") }
    // Request money does not use MoneyAuth; it keeps its own saveable error.
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    BizField(phone, { phone = it }, "Customer phone", KeyboardType.Phone)
    BizField(amount, { amount = it }, "Amount", KeyboardType.Decimal)
    BizField(reference, { reference = it }, "Reference")
    ErrorText(error)
    // No PIN or OTP is asked here. A valid amount clears the error, and the screen pops only when
    // requestMoney calls its callback.
    Button(onClick = {
        val value = positiveAmount(amount)
        error = if (value == null) "Enter an amount." else null
        if (value != null) vm.requestMoney(phone.trim(), value, reference.trim()) { nav.popBackStack() }
    }, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("Send request") }
}
