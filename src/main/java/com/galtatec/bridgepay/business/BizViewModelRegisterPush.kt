/*
 * Sends the FCM token with the session token and ignores any failure.
 */
package com.galtatec.bridgepay.business

import com.galtatec.bridgepay.business.data.BizApi

internal suspend fun BizViewModel.registerPush(fcm: String) {
    try { BizApi.registerDevice(token, fcm) } catch (_: Exception) {}
}
