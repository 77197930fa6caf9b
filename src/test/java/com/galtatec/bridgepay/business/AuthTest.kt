/*
 * Drives merchant login end to end under Robolectric. Each test asks the backend rule for an
 * approved merchant, launches the app and types the credentials on the on-screen keypads;
 * typeLogin always enters business code, phone and PIN in that order and then submits. The
 * assertions follow the screens that come next: straight to the dashboard for a device that
 * already logged in, a code step for a new one, the backend's error texts, and the keypad's
 * six-digit PIN limit.
 */
package com.galtatec.bridgepay.business

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.galtatec.bridgepay.business.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * Order 0 makes this the outer rule, so the backend is up before the compose rule starts and
     * is still up while it tears down.
     */
    @get:Rule(order = 0) val api = BackendRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    /**
     * This is a getter, so every use builds a new Session over the application context; no
     * instance is kept across a test.
     */
    private val session get() = Session(ApplicationProvider.getApplicationContext<Application>())

    private fun typeLogin(code: String, pin: String = BackendRule.PIN) {
        ui.tap("Sign in")
        ui.keypad("Business code", code)
        ui.keypad("Phone", BackendRule.OWNER)
        ui.keypad("PIN", pin)
        ui.tap("Log in")
    }

    @Test fun knownDeviceLogsStraightIn() {
        val code = api.approvedMerchant()
        // The saved login comes first and the local session is cleared after it. The app therefore
        // opens on the sign-in path, while the test still expects no code step for this device.
        api.savedLogin(code); session.clear()
        api.launch()
        typeLogin(code)
        ui.waitFor("Mama Pima Shop")
        // The merchant was never funded, so the balance is expected to read zero.
        ui.waitFor("KES 0.00")
    }

    @Test fun newDeviceGoesThroughTheCodeStep() {
        val code = api.approvedMerchant()
        api.launch()
        typeLogin(code)
        // The shown test code is read before the resend so it can be compared with the code shown
        // after it.
        val first = ui.textOf("Test code:")
        ui.tap("Resend code")
        ui.waitFor("Code resent")
        assertNotEquals(first, ui.textOf("Test code:"))
        ui.tap("Verify")
        ui.waitFor("Mama Pima Shop")
    }

    @Test fun wrongCodeShowsTheBackendsMessageAndCancelGoesBack() {
        val code = api.approvedMerchant()
        api.launch()
        typeLogin(code)
        ui.waitFor("Verify it's you")
        // A single digit can't match the issued code, so Verify must show the backend's message.
        ui.keypad("Code", "9")
        ui.tap("Verify")
        ui.waitFor("Wrong code. Try again.")
        ui.tap("Cancel")
        ui.waitFor("Log in")
    }

    @Test fun wrongPinShowsTheMessage() {
        val code = api.approvedMerchant()
        api.launch()
        // Any PIN other than BackendRule.PIN is enough to fail the credentials check.
        typeLogin(code, pin = "1357")
        ui.waitFor("Wrong business code, phone or PIN.")
    }

    @Test fun keypadKeepsPinsToSixDigits() {
        api.launch()
        ui.tap("Sign in")
        ui.onAllNodesWithText("PIN")[0].performClick()
        "12345678".forEach { ui.onAllNodes(hasText(it.toString()) and hasClickAction()).onLast().performClick() }
        ui.waitFor("••••••")
        // Six dots are expected and no run of seven: the seventh and eighth digits must have been
        // dropped.
        assertEquals(0, ui.onAllNodesWithText("•••••••").fetchSemanticsNodes().size)
    }
}
