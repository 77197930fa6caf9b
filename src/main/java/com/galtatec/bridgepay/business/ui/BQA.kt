package com.galtatec.bridgepay.business.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; equality compares label, icon, route and accent.
 */
private data class BQA(val label: String, val icon: ImageVector, val route: String, val accent: Color)
