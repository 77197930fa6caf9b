/*
 * Login result: either an OTP challenge still to be answered, or a finished login with a token.
 */
package com.galtatec.bridgepay.business.data

sealed class LoginOut {
    data class Otp(val challengeId: String, val devCode: String?, val hint: String, val testMode: Boolean) : LoginOut()
    data class Done(val token: String, val merchant: String) : LoginOut()
}
