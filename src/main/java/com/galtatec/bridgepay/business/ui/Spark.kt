package com.galtatec.bridgepay.business.ui

/**
 * Private to this file; equality compares ang, rad, seed and sz exactly.
 */
private data class Spark(val ang: Float, val rad: Float, val seed: Float, val sz: Float)
