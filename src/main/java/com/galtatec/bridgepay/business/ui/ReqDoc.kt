package com.galtatec.bridgepay.business.ui

/**
 * Private to this file; equal only when key, label and short match.
 */
private data class ReqDoc(val key: String, val label: String, val short: String)
