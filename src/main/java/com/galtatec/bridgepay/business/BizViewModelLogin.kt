/*
 * Logs a merchant in with a short code, MSISDN, PIN and device id; a finished login is completed
 * at once, while an OTP reply stores its challenge for a later step.
 */
package com.galtatec.bridgepay.business

import com.galtatec.bridgepay.business.data.BizApi
import com.galtatec.bridgepay.business.data.LoginOut
import com.galtatec.bridgepay.business.data.Res

internal suspend fun BizViewModel.runLogin(shortCode: String, msisdn: String, pin: String) {
    // An error only shows a snackbar and leaves any OTP state as it was.
    when (val r = BizApi.login(shortCode, msisdn, pin, session.deviceId())){
        is Res.Ok -> when (val d = r.data) {
            is LoginOut.Done -> completeLogin(d.token, d.merchant)
            is LoginOut.Otp -> {
                otpChallenge = d.challengeId
                otpDevCode = d.devCode; otpHint = d.hint
                otpPending = true
            }
        }
        is Res.Err -> snackbar = r.message
    }
}
