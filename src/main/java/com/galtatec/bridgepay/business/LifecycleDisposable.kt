/*
 * Serves as a DisposableEffect result whose disposal removes the given observer from the owner's
 * lifecycle, so it gets no further events.
 */
package com.galtatec.bridgepay.business

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(obs)
    }
}
