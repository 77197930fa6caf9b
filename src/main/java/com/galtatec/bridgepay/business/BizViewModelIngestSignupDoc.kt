/*
 * Converts a signup document image to base64 JPEG off the main thread, then stores it under its
 * key or marks that key failed.
 */
package com.galtatec.bridgepay.business

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun BizViewModel.ingestSignupDoc(epoch: Int, key: String, uri: Uri, tmp: Uri) {
    val b64 = try {
        withContext(NonCancellable + Dispatchers.IO) { uriToJpegB64(uri) }
    } finally {
        // Runs even if conversion throws, and NonCancellable keeps it running if the caller is
        // cancelled.
        withContext(NonCancellable + Dispatchers.IO) { deleteCameraTemp(tmp) }
    }
    // A newer signup attempt has started; drop this result.
    if (epoch != signupEpoch.get()) return
    if (b64 != null) {
        signupDocs[key] = b64
        acceptDocRetake(key)
    } else docFail[key] = true
    // Stale results return early and leave this flag unchanged.
    docPrep[key] = false
}
