/*
 * A manual Robolectric check launches MainActivity and prints every text and content description
 * on its first screen, one per line.
 */
package com.galtatec.bridgepay.business

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: MainActivity under Robolectric against the backend named by -Dbizapi.base,
 *  printing what its first screen shows. Not part of the test run (run it with -Dtest=AppStart). */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun start() {
        ActivityScenario.launch(MainActivity::class.java)
        // Waits until "BridgePay Business" is gone from the merged tree, so the printout shows the
        // screen that follows it.
        ui.waitUntil(10_000) { ui.onRoot().fetchSemanticsNode().let(::texts).none { it == "BridgePay Business" } }
        println("— MainActivity shows —")
        // The unmerged tree is printed so that texts merged into parent nodes appear separately.
        texts(ui.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
    }

    /**
     * Depth-first: a node's texts, then its content descriptions, then those of its children.
     */
    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) + n.children.flatMap(::texts)
}
