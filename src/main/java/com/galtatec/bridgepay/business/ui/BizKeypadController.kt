package com.galtatec.bridgepay.business.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Owns the single open spec; `null` means no keypad is open. */
class BizKeypadController {
    var spec by mutableStateOf<BizKeypadSpec?>(null)
        private set
    val isOpen: Boolean get() = spec != null

    /**
     * Opening while another spec is open replaces it; the earlier one is dropped.
     */
    fun open(s: BizKeypadSpec) { if (!physicalOnly) spec = s }
    fun close() { spec = null }

    private var physicalOnly = false

    /** While enabled (the app is locked) the in-app keypad stays closed and opens for no field. */
    fun setPhysicalKeypadEnabled(enabled: Boolean) { physicalOnly = enabled; if (enabled) close() }
}
