/*
 * Draws the splash screen. The brand gradient fills the screen, a canvas paints ten fixed white
 * dots in a ring, and the lockup image sits centred on top.
 */
package com.galtatec.bridgepay.business.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.galtatec.bridgepay.business.BizGradient
import com.galtatec.bridgepay.business.R
import kotlin.math.cos
import kotlin.math.sin

/**
 * Private to this file; equality compares ang, rad, seed and sz exactly.
 */
private data class Spark(val ang: Float, val rad: Float, val seed: Float, val sz: Float)

/** A ring of sparks around the lockup: angle in degrees, radius and size in dp, seed as brightness. */
private val sparks = List(10) { i -> Spark(ang = i * 36f, rad = 84f + (i % 3) * 12f, seed = 0.4f + (i % 4) * 0.2f, sz = 2f + i % 3) }

/** The brand splash: the lockup on the brand gradient. */
@Composable
fun BridgeSplash() {
    Box(Modifier.fillMaxSize().background(BizGradient), contentAlignment = Alignment.Center) {
        // The canvas is 240dp, so its centre is 120dp from each edge. The farthest dot, 108dp out
        // with a radius of 4dp, stays inside.
        Canvas(Modifier.size(240.dp)) {
            sparks.forEach { s ->
                val a = Math.toRadians(s.ang.toDouble())
                // Angles run clockwise from the right because y grows downward. For example, spark
                // 5 sits at 180°, 84 + 2×12 = 108dp to the left of centre.
                val at = center + Offset(cos(a).toFloat(), sin(a).toFloat()) * s.rad.dp.toPx()
                // seed is the alpha, from 0.4 to 1.0, and sz is the radius, from 2 to 4dp.
                drawCircle(Color.White.copy(alpha = s.seed), s.sz.dp.toPx(), at)
            }
        }
        Image(painterResource(R.drawable.pb_lockup), contentDescription = "BridgePay Business", Modifier.size(160.dp, 48.dp))
    }
}
