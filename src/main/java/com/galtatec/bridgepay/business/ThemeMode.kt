package com.galtatec.bridgepay.business

/**
 * Each constant's ordinal follows this order; reordering changes them.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
