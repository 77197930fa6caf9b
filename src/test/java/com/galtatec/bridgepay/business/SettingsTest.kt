package com.galtatec.bridgepay.business

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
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
        ui.onAllNodes(isToggleable()).onFirst().performClick()
        first.close()

        val again = api.launch()
        ui.waitFor("App locked")
        again.onActivity {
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
}
