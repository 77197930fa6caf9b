package com.galtatec.bridgepay.business.data

/** The code answering an OTP challenge. */
data class OtpAnswer(val challengeId: String, val code: String)
