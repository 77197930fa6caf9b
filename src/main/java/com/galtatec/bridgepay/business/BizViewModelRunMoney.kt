/*
 * Runs a money call with an optional OTP step: an Otp reply stores its challenge id, and a later
 * call pairs the user's code with it.
 */
package com.galtatec.bridgepay.business

import com.galtatec.bridgepay.business.data.MoneyOut
import com.galtatec.bridgepay.business.data.OtpAnswer
import com.galtatec.bridgepay.business.data.Res

internal suspend fun BizViewModel.runMoney(
    otpCode: String?,
    call: suspend (OtpAnswer?) -> Res<MoneyOut>,
    on: (BizViewModel.MoneyUi) -> Unit,
) {
    // A blank code or no stored challenge gives null, so the call goes out without an OTP answer.
    val answer = otpCode?.takeIf { it.isNotBlank() }?.let { code ->
        moneyChallenge?.let { OtpAnswer(it, code) }
    }
    when (val r = call(answer)) {
            is Res.Ok -> when (val d = r.data) {
                is MoneyOut.Done -> {
                    // Cleared so that the next operation does not reuse a spent challenge.
                    moneyChallenge = null
                    loadDashboard()
                    on(BizViewModel.MoneyUi.Done)
                }
                is MoneyOut.Otp -> {
                    moneyChallenge = d.challengeId
                    on(BizViewModel.MoneyUi.NeedOtp(d.hint, d.devCode, d.testMode))
                }
            }
            is Res.Err -> on(BizViewModel.MoneyUi.Failed(r.message, r.code))
        }
}
