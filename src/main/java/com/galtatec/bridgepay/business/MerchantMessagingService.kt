/*
 * Turns incoming push messages into tappable system notifications that open MainActivity at the
 * transactions screen. onMessageReceived builds a title and body, preferring the message's
 * notification block and falling back to its data fields, then passes them to notify in the
 * companion. notify calls ensureChannel before posting, so any caller with a Context can use it
 * without setting up the "payments" channel first.
 */
package com.galtatec.bridgepay.business

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Shows a notification for each incoming FCM payment message. */
class MerchantMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(msg: RemoteMessage) {
        val title = msg.notification?.title ?: "Payment received"
        // With no notification body, the text comes from the data map: amount "500", no currency
        // and a blank payer give "KES 500 from a customer", and a missing or blank amount gives
        // "Your till was paid."
        val body = msg.notification?.body ?: run {
            val amt = msg.data["amount"]
            val cur = msg.data["currency"] ?: "KES"
            val from = msg.data["payer"].takeUnless { it.isNullOrBlank() } ?: "a customer"
            if (!amt.isNullOrBlank()) "$cur $amt from $from" else "Your till was paid."
        }
        notify(applicationContext, title, body, code = msg.data["code"])
    }

    override fun onNewToken(token: String) {
        // The token is not registered anywhere from here.
    }

    companion object {
        const val CHANNEL_ID = "payments"

        fun ensureChannel(ctx: Context) {
            val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is only created when it is absent, so repeated calls from every notify
            // do no extra work.
            if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
                mgr.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Payments", NotificationManager.IMPORTANCE_HIGH)
                        .apply { description = "Alerts when your till or PayBill is paid" }
                )
            }
        }

        fun notify(ctx: Context, title: String, body: String, code: String? = null) {
            ensureChannel(ctx)
            // Opens the app at the transactions screen; the payment's code,
            // when present, is passed along as pb_code.
            val open = Intent(ctx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("pb_nav", "transactions")
                if (!code.isNullOrBlank()) putExtra("pb_code", code)
            }
            // The request code is the hash of the payment code, or of the title when there is
            // none. Intents that differ only in extras match the same PendingIntent, so two posts
            // with the same code share it, and FLAG_UPDATE_CURRENT swaps in the newer extras.
            val pi = PendingIntent.getActivity(
                ctx, (code ?: title).hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            // Masking keeps the low 24 bits of the clock, so the id is a non-negative Int. For
            // example, 0x18F3A2B4C5D becomes 0x2B4C5D. Ids repeat every 2^24 ms, about 4.7 hours.
            val id = (System.currentTimeMillis() and 0xFFFFFFL).toInt()
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, n)
        }
    }
}
