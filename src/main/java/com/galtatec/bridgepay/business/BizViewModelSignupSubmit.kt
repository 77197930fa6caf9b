package com.galtatec.bridgepay.business

import com.galtatec.bridgepay.business.data.BizApi
import com.galtatec.bridgepay.business.data.Res
import org.json.JSONObject

/** Step 2 of signup: create the account + submit KYC in
 *  one call, then enter the "pending" state. */
internal suspend fun BizViewModel.runSignupSubmit(
    body: JSONObject,
    onDone: () -> Unit,
    onDocsRejected: (String) -> Unit,
    onOtpRejected: (String) -> Unit,
) {
    // On an error no signup state is changed, so the entered answers are still there for a
    // resubmit.
    when (val r = BizApi.register(body)) {
                is Res.Ok -> {
                    // Field names variably nested:
                    // also tolerate a nested data object.
                    val data = r.data
                        .optJSONObject("data")
                        ?: r.data
                    // A missing or blank short_code becomes null: signupShortCode and setPending
                    // get null, while pendingCode gets an empty string.
                    val sc = data.optString("short_code")
                        .ifBlank { null }
                    signupShortCode = sc
                    // The pending phone comes from the step-1 attempt, not from body.
                    pendingMsisdn = signupMsisdn
                    pendingCode = sc.orEmpty()
                    appStatus = "pending"
                    appNote = ""
                    session.setPending(signupMsisdn,
                        sc
                    )
                    // onDone runs only after the session is marked pending.
                    onDone()
                }
                is Res.Err -> {
                    // Document and OTP rejections go back to
                    // their own screens; anything else is shown
                    // as a snackbar.
                    when (r.code) {
                        in BizViewModel.DOC_ERROR_CODES ->
                            onDocsRejected(r.message)
                        BizViewModel.OTP_ERROR_CODE -> onOtpRejected(r.message)
                        else -> setSnackbar(
                            r.message.trimEnd('.') +
                                ". Nothing you entered was " +
                                "lost — tap Submit application " +
                                "again, or go back to change an " +
                                "answer."
                        )
                    }
                }
    }
}
