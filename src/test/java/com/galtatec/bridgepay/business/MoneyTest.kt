/*
 * Exercises money movements for a funded merchant. openFunded creates and funds a merchant with a
 * saved login, launches the app and waits until the dashboard shows the funded amount; settle
 * fills the payout form, with the amount field optional. The UI tests then read messages and
 * balance texts after settlements, a supplier payment and its reversal, a payment request and team
 * changes, checking operator logins through BizApi directly. The last test calls MoneyAuth.apply
 * without any UI to see how each result is sorted.
 */
package com.galtatec.bridgepay.business

import android.app.Application
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.galtatec.bridgepay.business.BizViewModel.MoneyUi
import com.galtatec.bridgepay.business.data.BizApi
import com.galtatec.bridgepay.business.data.Res
import com.galtatec.bridgepay.business.ui.MoneyAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoneyTest {
    @get:Rule(order = 0) val api = BackendRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    /**
     * The business code is returned so a test can log in other operators of the same merchant.
     */
    private fun openFunded(amount: Double): String {
        val code = api.approvedMerchant()
        api.fund(api.savedLogin(code), amount)
        api.launch()
        // The expected text comes from BizViewModel.money, so the wait matches the dashboard's own
        // formatting, e.g. 20,000.0 as "KES 20,000.00".
        ui.waitFor(BizViewModel.money(amount))
        return code
    }

    private fun settle(amount: String, pin: String = BackendRule.PIN) {
        ui.tap("Settle")
        ui.keypad("Account number", "0123456789")
        // An empty amount skips that keypad entirely, leaving the field blank for the "Enter an
        // amount." check.
        if (amount.isNotEmpty()) ui.keypad("Amount", amount)
        ui.keypad("PIN", pin)
        // The same "Settle" label opens the form at the start of this method and submits it here.
        ui.tap("Settle")
    }

    @Test fun aSmallSettleGoesStraightThroughAndTheDashboardFollows() {
        openFunded(20_000.0)
        // The funding counts as one collection of 20,000, hence "(1)".
        ui.waitFor("Collected today: KES 20,000.00 (1)")
        settle("500")
        ui.waitFor("Settlement sent.")
        // 20,000 − 500 = 19,500, and the payout appears as the day's one payment.
        ui.waitFor("KES 19,500.00")
        ui.waitFor("Paid out today: KES 500.00 (1)")
    }

    @Test fun aLargeSettleTakesTheCodeStepAndAWrongCodeKeepsTheForm() {
        openFunded(20_000.0)
        settle("15000")
        // Unlike 500, an amount of 15,000 is expected to bring the code step.
        ui.waitFor("Enter the code sent to", substring = true)
        // The typed 7 lands after any code already in the field, so the code no longer matches.
        ui.keypad("Code", "7")
        ui.tap("Settle")
        ui.waitFor("Wrong code. Try again.")
        ui.waitFor("Code").performClick()
        // Deleting that one extra digit is expected to leave the right code. The form kept its
        // other fields, so Settle goes through without retyping them.
        ui.onNodeWithContentDescription("Delete").performClick()
        ui.tap("Done")
        ui.tap("Settle")
        ui.waitFor("Settlement sent.")
        // 20,000 − 15,000 = 5,000.
        ui.waitFor("KES 5,000.00")
    }

    @Test fun anEmptyAmountOrAWrongPinSaysSo() {
        openFunded(1_000.0)
        settle("")
        ui.waitFor("Enter an amount.")
        ui.keypad("Amount", "100")
        // A single digit never matches the owner's PIN.
        ui.keypad("PIN", "9")
        ui.tap("Settle")
        ui.waitFor("Wrong PIN.")
    }

    @Test fun aSupplierPaymentAndItsReversalMoveTheBalance() {
        openFunded(20_000.0)
        ui.tap("Pay supplier")
        ui.keypad("Till number", "522533")
        ui.keypad("Amount", "1200")
        ui.keypad("PIN", BackendRule.PIN)
        ui.tap("Pay")
        ui.waitFor("Supplier paid.")
        // 20,000 − 1,200 = 18,800.
        ui.waitFor("KES 18,800.00")
        ui.tap("Transactions")
        ui.waitFor("supplier payment · till 522533")
        // This is a substring match because only the start of the reverse label is fixed.
        ui.tap("Reverse T", substring = true)
        ui.keypad("PIN", BackendRule.PIN)
        ui.tap("Reverse")
        ui.waitFor("Reversed", substring = true)
        ui.waitFor("reversal · till 522533")
        ui.onNodeWithContentDescription("Back").performClick()
        // After the reversal the dashboard must show the full 20,000 again.
        ui.waitFor("KES 20,000.00")
    }

    @Test fun aRequestSendsThePrompt() {
        openFunded(100.0)
        ui.tap("Request")
        ui.keypad("Customer phone", "254711000001")
        ui.keypad("Amount", "250")
        // The reference is free text, so it is typed into the field rather than on the keypad.
        ui.waitFor("Reference").performTextInput("Order 7")
        ui.tap("Send request")
        ui.waitFor("Payment prompt sent — waiting for the customer to confirm.")
    }

    @Test fun anAddedOperatorCanLogInUntilDeactivated() {
        val code = openFunded(100.0)
        ui.tap("Team")
        ui.waitFor("Amina Otieno")
        ui.tap("Add operator")
        ui.waitFor("Name").performTextInput("Brian Cashier")
        ui.keypad("Phone", "254744000555")
        ui.keypad("PIN", "8642")
        ui.tap("Add")
        ui.waitFor("254744000555 · cashier · active")
        // A direct BizApi login with another device id shows the new operator's credentials work;
        // any Res.Ok passes.
        runBlocking { assertTrue(BizApi.login(code, "254744000555", "8642", "dev-2") is Res.Ok) }
        // The second switch is the new operator's; the owner's row comes first.
        ui.onAllNodes(isToggleable())[1].performClick()
        ui.waitFor("254744000555 · cashier · inactive")
        val r = runBlocking { BizApi.login(code, "254744000555", "8642", "dev-2") }
        // The cast throws, and so fails the test, if the deactivated operator can still log in.
        assertEquals("This operator has been deactivated.", (r as Res.Err).message)
    }

    @Test fun moneyAuthTellsDoneCodeStepAndFailuresApart() {
        val vm = BizViewModel(ApplicationProvider.getApplicationContext<Application>())
        val auth = MoneyAuth()
        // apply returns false while the form must stay open. With testMode the code is prefilled
        // along with the hint.
        assertFalse(auth.apply(MoneyUi.NeedOtp("•••111", "123456", testMode = true), vm))
        assertEquals("123456", auth.otpPrefill); assertEquals("•••111", auth.otpHint)
        assertFalse(auth.apply(MoneyUi.NeedOtp("•••111", "654321", testMode = false), vm))
        // Outside test mode no prefill is kept, even though a code was sent.
        assertNull(auth.otpPrefill)
        assertFalse(auth.apply(MoneyUi.Failed("Wrong PIN.", "invalid_pin"), vm))
        // A wrong PIN stays on the form as an inline error, bumps errorSeq to 1 and leaves the
        // snackbar empty.
        assertEquals("Wrong PIN.", auth.error); assertEquals(1, auth.errorSeq); assertNull(vm.snackbar)
        // Other failures close the form and go to the view model's snackbar; errorSeq stays at 1.
        assertTrue(auth.apply(MoneyUi.Failed("Finish KYC first.", "kyc_pending"), vm))
        assertEquals("Finish KYC first.", vm.snackbar); assertEquals(1, auth.errorSeq)
        assertTrue(auth.apply(MoneyUi.Done, vm))
    }
}
