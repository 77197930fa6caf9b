/*
 * Checks what outlives a restart or a logout. Theme and biometric settings must survive a relaunch
 * that opens on the lock screen, logout must drop the saved session, and a merchant who logs in
 * next must see none of the previous merchant's cart or products. Each first launch is closed
 * before the next one, so the second run starts from saved state only.
 */
package com.galtatec.bridgepay.business

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.galtatec.bridgepay.business.data.BizApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val api = BackendRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    @Test fun themeAndBiometricSurviveARestartThatOpensOnTheLock() {
        api.savedLogin(api.approvedMerchant())
        val first = api.launch()
        ui.tap("Settings")
        ui.tap("Dark")
        // The first switch on the Settings screen is the one read back later as biometricEnabled.
        ui.onAllNodes(isToggleable()).onFirst().performClick()
        first.close()

        val again = api.launch()
        // With a saved login and biometric on, the relaunch is expected to stop at the lock
        // screen.
        ui.waitFor("App locked")
        again.onActivity {
            // ViewModelProvider on the activity returns the instance the screens use, so its
            // fields reflect the restored settings.
            val vm = ViewModelProvider(it)[BizViewModel::class.java]
            assertEquals(ThemeMode.DARK, vm.themeMode)
            assertTrue(vm.biometricEnabled && vm.loggedIn && vm.locked)
        }
    }

    @Test fun logoutEndsTheSavedSession() {
        api.savedLogin(api.approvedMerchant())
        val first = api.launch()
        ui.waitFor("Mama Pima Shop")
        ui.tap("Settings")
        ui.tap("Log out")
        ui.waitFor("Create business")
        first.close()
        api.launch()
        ui.waitFor("Create business")
    }

    @Test fun theNextMerchantToLogInSeesNothingOfTheLastOne() {
        val phone = "254722000222"
        // Both merchants get saved logins. The app is expected to open on the default merchant,
        // whose token saves the Soap product below.
        val next = api.approvedMerchant(phone, name = "Duka Mbili").also { api.savedLogin(it, phone) }
        val token = api.savedLogin(api.approvedMerchant())
        // Id 0 saves Soap as a new product.
        runBlocking { BizApi.productSave(token, 0, "Soap", "SOP1", 90.0, 45.0, 5.0, 0.0) }
        api.launch()
        ui.tap("Sell")
        ui.tap("Soap · KES 90.00")
        // The cart must hold Soap before logging out, or the check after the next login would
        // prove nothing.
        ui.waitFor("Soap × 1")
        ui.onNodeWithContentDescription("Back").performClick()
        ui.tap("Settings")
        ui.tap("Log out")
        ui.tap("Sign in")
        ui.keypad("Business code", next)
        ui.keypad("Phone", phone)
        ui.keypad("PIN", BackendRule.PIN)
        ui.tap("Log in")
        ui.tap("Sell")
        ui.waitFor("Add products in the shop first.")
        // No node anywhere may show Soap, neither in the product list nor left in the cart.
        assertEquals(0, ui.count("Soap"))
    }
}
