/*
 * Shows the merchant dashboard: figures from vm.dash and a grid of cards that navigate to other
 * routes. A lifecycle observer calls vm.syncLive on every resume, so the figures refresh on first
 * show and whenever the user returns. Until vm.dash is set, only a loading line appears. The quick
 * actions are a fixed list laid out three to a row.
 */
package com.galtatec.bridgepay.business.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Inventory
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.RequestPage
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Store
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.galtatec.bridgepay.business.BizAmber
import com.galtatec.bridgepay.business.BizGreen
import com.galtatec.bridgepay.business.BizTeal
import com.galtatec.bridgepay.business.BizViewModel
import com.galtatec.bridgepay.business.LifecycleDisposable

/**
 * Private to this file; equality compares label, icon, route and accent.
 */
private data class QuickAction(val label: String, val icon: ImageVector, val route: String, val accent: Color)

/**
 * Each route must be one of MainScaffold's destinations, and Team goes to operators. Ten entries
 * chunked by three give rows of 3, 3, 3 and 1.
 */
private val quickActions = listOf(
    QuickAction("Sell", Icons.Outlined.PointOfSale, "sell", BizTeal),
    QuickAction("Charge", Icons.Outlined.ShoppingCart, "charge", BizTeal),
    QuickAction("Shop", Icons.Outlined.Store, "shop", BizGreen),
    QuickAction("Sales", Icons.Outlined.Inventory, "sales", BizGreen),
    QuickAction("Transactions", Icons.Outlined.Receipt, "transactions", BizTeal),
    QuickAction("Settle", Icons.Outlined.AccountBalance, "settle", BizAmber),
    QuickAction("Pay supplier", Icons.Outlined.SwapHoriz, "paysupplier", BizAmber),
    QuickAction("Request", Icons.Outlined.RequestPage, "request", BizGreen),
    QuickAction("Team", Icons.Outlined.Group, "operators", BizTeal),
    QuickAction("Settings", Icons.Outlined.Settings, "settings", BizGreen),
)

/** Balance, today's figures and the quick actions; refreshed whenever the app comes back. */
@Composable
fun DashboardScreen(vm: BizViewModel, nav: NavController) = BizScreen(vm.merchantName.ifBlank { "Dashboard" }, null) {
    // Inside the NavHost this is the dashboard's back stack entry. It therefore also resumes when
    // the user comes back from another screen.
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // Adding an observer to a lifecycle that is already resumed replays ON_RESUME, so syncLive
        // also runs on first show.
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) vm.syncLive() }
        owner.lifecycle.addObserver(obs)
        // Keyed on owner, so a new owner gets a fresh observer. The effect must end with a
        // disposal result, which LifecycleDisposable provides.
        LifecycleDisposable(owner, obs)
    }
    val d = vm.dash
    if (d == null) Text("Loading…") else {
        if (d.operator.isNotBlank()) Text("Signed in as ${d.operator}")
        Text("Balance", style = MaterialTheme.typography.labelMedium)
        // money formats an amount with its currency. The counts of collections and payments follow
        // in brackets on the next lines.
        Text(BizViewModel.money(d.balance, d.currency), style = MaterialTheme.typography.headlineLarge)
        Text("Collected today: ${BizViewModel.money(d.todayCollections, d.currency)} (${d.collectionsCount})")
        Text("Paid out today: ${BizViewModel.money(d.todayPayments, d.currency)} (${d.paymentsCount})")
        if (d.requiresKyc) Text("Finish your business verification to unlock payouts.", color = MaterialTheme.colorScheme.error)
    }
    // Rows use spacedBy 8dp, and weight 1f gives every card in a row an equal share of the
    // remaining width.
    quickActions.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { a ->
                Card(onClick = { nav.navigate(a.route) }, Modifier.weight(1f)) {
                    Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(a.icon, contentDescription = null, tint = a.accent)
                        Text(a.label, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}
