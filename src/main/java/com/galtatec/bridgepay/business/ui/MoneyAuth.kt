package com.galtatec.bridgepay.business.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.galtatec.bridgepay.business.BizViewModel

/**
 * The OTP and error state shared by the money actions: the current error,
 * the OTP hint and an optional test-mode code prefill.
 */
class MoneyAuth {
  var error by mutableStateOf<String?>(null)
  // Bumps on every non-blocking failure, so the field can signal it.
  var errorSeq by mutableStateOf(0)
    private set
  var otpHint by mutableStateOf<String?>(null) // OTP destination
  var otpPrefill by mutableStateOf<String?>(null) // test-mode code prefill

  /**
   * Feed one outcome in; returns true when the action is done or failed with a
   * blocking error (shown in the snackbar). A code request or a non-blocking
   * failure returns false.
   */
  fun apply(res: BizViewModel.MoneyUi, vm: BizViewModel): Boolean =
    when (res) {
      is BizViewModel.MoneyUi.Done -> true
      is BizViewModel.MoneyUi.NeedOtp -> {
        // Clears the previous error so a code request never shows stale text.
        error = null; otpHint = res.hint
        // Prefill appears only in test mode; otherwise any earlier prefill becomes null.
        otpPrefill = res.devCode.takeIf { res.testMode }
        false
      }
      is BizViewModel.MoneyUi.Failed ->
        if (res.blocking) { vm.setSnackbar(res.message); true }
        else { error = res.message; errorSeq++; false }
    }

  /**
   * Leaves errorSeq untouched, so it keeps counting across resets.
   */
  fun reset() { error = null; otpHint = null; otpPrefill = null }
}
