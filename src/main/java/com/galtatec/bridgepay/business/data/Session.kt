/*
 * Keeps login, application, theme and device values in one private SharedPreferences file named
 * biz_session. Each getter reads one key, defaulting to null or false, and each setter writes with
 * apply. clear and clearPending remove only their own keys.
 */
package com.galtatec.bridgepay.business.data

import android.content.Context
import java.util.UUID

/** What the app keeps across restarts, in its private storage: the login token, a pending
 *  application (phone + short code), the theme, the biometric switch and this install's device id. */
class Session(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("biz_session", Context.MODE_PRIVATE)

    fun token(): String? = prefs.getString("token", null)
    /**
     * apply updates memory at once and writes to disk in the background, so a following token()
     * call already sees the new value.
     */
    fun save(token: String) = prefs.edit().putString("token", token).apply()
    /** Drops the token; the preferences and the device id stay. */
    fun clear() = prefs.edit().remove("token").apply()

    fun pendingMsisdn(): String? = prefs.getString("pending_msisdn", null)
    fun pendingCode(): String? = prefs.getString("pending_code", null)
    /**
     * A null code removes the pending_code key, since putString with null acts as a remove in
     * SharedPreferences.
     */
    fun setPending(msisdn: String, code: String?) =
        prefs.edit().putString("pending_msisdn", msisdn).putString("pending_code", code).apply()
    fun clearPending() = prefs.edit().remove("pending_msisdn").remove("pending_code").apply()

    fun themeMode(): String? = prefs.getString("theme", null)
    fun setThemeMode(key: String) = prefs.edit().putString("theme", key).apply()
    fun biometric(): Boolean = prefs.getBoolean("biometric", false)
    fun setBiometric(on: Boolean) = prefs.edit().putBoolean("biometric", on).apply()

    /** Stable for the install: made once, then kept. */
    fun deviceId(): String = prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
}
