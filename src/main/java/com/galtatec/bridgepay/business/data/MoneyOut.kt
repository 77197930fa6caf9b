package com.galtatec.bridgepay.business.data

import org.json.JSONObject

/** Result of a money-moving call — needs the OTP step-up when challenged. */
sealed class MoneyOut {
    /**
     * devCode is nullable; these fields match LoginOut.Otp one for one.
     */
    data class Otp(val challengeId: String, val devCode: String?, val hint: String, val testMode: Boolean) : MoneyOut()
    data class Done(val data: JSONObject) : MoneyOut()
}
