package com.galtatec.bridgepay.business

import com.galtatec.bridgepay.business.data.BizApi
import com.galtatec.bridgepay.business.data.Res

/** Step 1 of signup: request the OTP, then call onOtp. */
internal suspend fun BizViewModel.runSignupStart(
    msisdn: String,
    businessName: String,
    onOtp: () -> Unit,
) {
    // On an error nothing is stored and onOtp is not called.
    when (val r = BizApi.registerStart(msisdn, businessName)) {
        is Res.Ok -> {
            // Starting over for a different phone clears
            // the docs first, then sets the attempt's
            // phone. Re-OTPing the same phone keeps its
            // signupDocs.
            if (signupMsisdn.isNotBlank() && msisdn != signupMsisdn) {
                clearSignupDocs()
            }
            signupMsisdn = msisdn
            // optString yields an empty string when debug_otp is absent, so a missing or blank
            // value is stored as null.
            signupDebugOtp = r.data.optString("debug_otp")
                .ifBlank { null }
            onOtp()
        }
        is Res.Err -> setSnackbar(r.message)
    }
}
