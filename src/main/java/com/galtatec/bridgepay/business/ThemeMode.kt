package com.galtatec.bridgepay.business

/**
 * Each constant's ordinal follows this order; reordering changes them.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }

/** The key a mode is saved under. */
fun ThemeMode.key(): String = name.lowercase()

/** The mode saved under [key]; an unknown or missing key is SYSTEM. */
fun themeModeOf(key: String?): ThemeMode = ThemeMode.entries.firstOrNull { it.key() == key } ?: ThemeMode.SYSTEM
