/*
 * Checks the first screen and the notification permission request. A fresh launch shows the
 * welcome actions and asks for POST_NOTIFICATIONS. A launch after the permission has been granted
 * at application level asks for nothing.
 */
package com.galtatec.bridgepay.business

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val api = BackendRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    @Test fun startsOnTheWelcomeScreen() {
        api.launch()
        ui.waitFor("Create business")
        ui.waitFor("Sign in")
    }

    @Test fun aFreshStartAsksToPostNotificationsAndAGrantedOneDoesNot() {
        // The shadow activity reports the last permission request it received.
        api.launch().onActivity { assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions) }
        // The grant is made on the application's shadow, so the next activity's check sees it.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(POST_NOTIFICATIONS)
        // Null means this activity made no permission request.
        api.launch().onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
    }
}
