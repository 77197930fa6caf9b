/*
 * Defines the app's Material 3 type scale and an accent gradient. Every style uses one family,
 * Sans, which is built from a single variable Inter resource at five weights. inter sets both the
 * FontWeight that Compose matches against and the weight variation axis, so the drawn glyphs take
 * that weight. BpTypography overrides eight roles, and the rest keep Material's defaults.
 */
package com.galtatec.bridgepay.business

import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The same resource is listed once per weight so Compose can pick the entry that matches a style's
 * fontWeight, for example W600 for titleMedium.
 */
private val Sans = FontFamily(
    inter(400),                      // Regular
    inter(500),                      // Medium
    inter(600),                      // SemiBold
    inter(700),                      // Bold
    inter(800),                      // ExtraBold
)

/**
 * The headline and titleLarge styles get negative letter spacing that grows with size. labelLarge
 * and labelMedium set no lineHeight.
 */
val BpTypography = Typography(
    headlineLarge = TextStyle(fontFamily = Sans, fontWeight = FontWeight.W800, fontSize = 27.sp, lineHeight = 33.sp, letterSpacing = (-0.5).sp),
    headlineMedium = TextStyle(fontFamily = Sans, fontWeight = FontWeight.W700, fontSize = 22.sp, lineHeight = 28.sp, letterSpacing = (-0.3).sp),
    titleLarge = TextStyle(fontFamily = Sans, fontWeight = FontWeight.W700, fontSize = 18.sp, lineHeight = 24.sp, letterSpacing = (-0.2).sp),
    titleMedium = TextStyle(fontFamily = Sans, fontWeight = FontWeight.W600, fontSize = 16.sp, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontFamily = Sans, fontWeight = FontWeight.W400, fontSize = 16.sp, lineHeight = 23.sp),
    bodyMedium = TextStyle(fontFamily = Sans, fontWeight = FontWeight.W400, fontSize = 14.sp, lineHeight = 20.sp),
    labelLarge = TextStyle(fontFamily = Sans, fontWeight = FontWeight.W600, fontSize = 14.sp, letterSpacing = .1.sp),
    labelMedium = TextStyle(fontFamily = Sans, fontWeight = FontWeight.W500, fontSize = 12.sp, letterSpacing = .2.sp),
)

// Accent gradient: #0A6E84 → #064253.
val BizGradient = Brush.linearGradient(listOf(Color(0xFF0A6E84), Color(0xFF064253)))

/**
 * The opt-in is needed because variationSettings is an experimental text API. weight must fall
 * within FontWeight's 1..1000 range.
 */
@OptIn(androidx.compose.ui.text.ExperimentalTextApi::class)
private fun inter(weight: Int) = Font(
    R.font.inter_variable,
    weight = FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)
