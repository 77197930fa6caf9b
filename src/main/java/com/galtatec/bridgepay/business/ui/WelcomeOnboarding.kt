/*
 * A paged welcome shows one panel at a time with its image, title and subtitle, plus a page
 * counter and a Next button. Two more buttons hand control back through the caller's callbacks.
 * The page index is the only state, and it is saveable, so rotation keeps the current panel.
 */
package com.galtatec.bridgepay.business.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.galtatec.bridgepay.business.R

/**
 * Private to this file; equality and copy() cover res, title and sub.
 */
private data class Panel(val res: Int, val title: String, val sub: String)

/**
 * The panels in display order. The page index reads this list, and its size sets the counter, for
 * example "2 / 4".
 */
private val panels = listOf(
    Panel(R.drawable.welcome_m1, "Get paid in seconds", "Customers pay your till from their wallet."),
    Panel(R.drawable.welcome_m2, "Sell from your phone", "Products, stock and receipts in one place."),
    Panel(R.drawable.welcome_m3, "Move your money", "Settle to your bank or pay suppliers."),
    Panel(R.drawable.welcome_m4, "Work as a team", "Add cashiers and managers."),
)

/** The welcome panels, then create a business or sign in. */
@Composable
fun WelcomeOnboarding(onCreateBusiness: () -> Unit, onSignIn: () -> Unit) {
    var page by rememberSaveable { mutableIntStateOf(0) }
    /**
     * page stays within 0..lastIndex, because Next is offered only below the last index and
     * nothing decreases it.
     */
    val p = panels[page]
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(p.res), contentDescription = null, Modifier.size(160.dp))
        Text(p.title, style = MaterialTheme.typography.headlineMedium)
        Text(p.sub, style = MaterialTheme.typography.bodyLarge)
        Text("${page + 1} / ${panels.size}", style = MaterialTheme.typography.labelMedium)
        // On the last panel Next disappears, and there is no control to go back.
        if (page < panels.lastIndex) TextButton(onClick = { page++ }) { Text("Next") }
        // Both actions show on every panel, so the remaining panels can be skipped.
        Button(onClick = onCreateBusiness, Modifier.fillMaxWidth()) { Text("Create business") }
        OutlinedButton(onClick = onSignIn, Modifier.fillMaxWidth()) { Text("Sign in") }
    }
}
