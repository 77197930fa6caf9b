package com.galtatec.bridgepay.business

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val api = BackendRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    @Test fun startsOnTheWelcomeScreen() {
        api.launch()
        ui.waitFor("Create business")
        ui.waitFor("Sign in")
    }
}
