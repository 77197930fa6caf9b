/*
 * Checks the push path and the crash guard. receive packs string pairs into a RemoteMessage and
 * hands it to a freshly set-up MerchantMessagingService, and the posted notifications are read
 * back from the shadow NotificationManager. The tests cover both FCM notification messages and
 * data-only messages, the tap intent that opens Transactions, and the uncaught-exception handler
 * BizApp installs. That handler schedules a restart alarm for the first crash and hands a repeated
 * one to the handler it replaced.
 */
package com.galtatec.bridgepay.business

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule(order = 0) val api = BackendRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read sees the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Every call sets up a new service instance and passes the pairs as Bundle extras, as FCM
     * delivers data.
     */
    private fun receive(vararg data: Pair<String, String>) =
        Robolectric.setupService(MerchantMessagingService::class.java)
            .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    /**
     * Title and text are joined with " | " so each case can be matched against a single string.
     */
    private fun Notification.text() = "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}"

    @Test fun paymentMessagesPostTheNotification() {
        // The first case carries the gcm.n keys of a notification message, shown with its own
        // title and body. The others are data-only, and the app builds the text from them, saying
        // "a customer" when no payer is sent.
        mapOf(arrayOf("gcm.n.e" to "1", "gcm.n.title" to "Till paid", "gcm.n.body" to "KES 300 from Jane") to "Till paid | KES 300 from Jane",
            arrayOf("amount" to "500", "payer" to "John", "code" to "S1001") to "Payment received | KES 500 from John",
            arrayOf("amount" to "80") to "Payment received | KES 80 from a customer",
        ).forEach { (data, shown) ->
            receive(*data)
            // On failure the message lists every posted text.
            assertTrue(notifications.map { it.text() }.toString(), shown in notifications.map { it.text() })
        }
    }

    @Test fun tappingTheNotificationOpensTransactions() {
        // The saved login lets the opened activity go past sign-in.
        api.savedLogin(api.approvedMerchant())
        // Robolectric starts no content provider: FirebaseInitProvider is started as Android would.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
        // Fails here, rather than later, if Firebase didn't initialise.
        assertNotNull(FirebaseMessaging.getInstance())
        receive("amount" to "500", "code" to "S1001")
        // single() also checks that exactly one notification was posted. savedIntent is the Intent
        // wrapped by its PendingIntent.
        val opened = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals("transactions", opened.getStringExtra("pb_nav"))
        ActivityScenario.launch<MainActivity>(opened)
        ui.waitFor("Transactions")
        // The merchant has no ledger entries, so the list is empty.
        ui.waitFor("No transactions yet.")
    }

    @Test fun aCrashSchedulesARestartUnlessItLoops() {
        // Records whatever the guard passes on to the handler installed just before it.
        var handedOver: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOver = e }
        (app as BizApp).onCreate()
        val guard = Thread.getDefaultUncaughtExceptionHandler()!!
        // The guard ends the process after scheduling: a security manager stops it at System.exit.
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check is allowed, so only exit is blocked.
            override fun checkPermission(p: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // runCatching swallows the SecurityException thrown at System.exit after the alarm is
            // set.
            runCatching { guard.uncaughtException(Thread.currentThread(), IllegalStateException("first")) }
            val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
            assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
            // The first crash must not reach the earlier handler.
            assertNull(handedOver)
            val again = IllegalStateException("again")
            // This call has no runCatching. If the guard scheduled another restart and exited, the
            // SecurityException would fail the test.
            guard.uncaughtException(Thread.currentThread(), again)
            assertSame(again, handedOver)
        } finally {
            // The security manager is always removed, so later code can exit normally.
            System.setSecurityManager(null)
        }
    }
}
