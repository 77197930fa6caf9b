/*
 * Replaces the default crash handler at startup so a crash relaunches MainActivity in a fresh task
 * 250 ms later via an alarm, then kills the process. A restart timestamp in private preferences
 * sends any crash within eight seconds of it to the earlier handler.
 */
package com.galtatec.bridgepay.business

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

class BizApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // May be null, in which case a looping crash just returns.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val prefs = getSharedPreferences("crash_guard", MODE_PRIVATE)
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            Log.e("PesaBridgeBiz", "Uncaught exception — recovering", e)
            val now = System.currentTimeMillis()
            // A crash soon after the last restart means a crash loop: hand over to the previous handler.
            val looping = now - prefs.getLong("last_restart", 0L) < 8_000L
            if (looping) {
                previous?.uncaughtException(t, e); return@setDefaultUncaughtExceptionHandler
            }
            // Written synchronously: the process is killed straight after.
            prefs.edit().putLong("last_restart", now).commit()
            // Failures here are swallowed so the process is still killed.
            runCatching {
                val intent = Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                val pi = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val alarm = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarm.set(AlarmManager.RTC, now + 250, pi)
            }
            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(2)
        }
    }
}
