/*
 * These Compose screens cover the shop: the product catalogue with its inventory summary, the sale
 * cart, charging a pending sale, and the sales list. All data lives in the view model. Lists are
 * loaded on entry, SellScreen edits vm.cart, and a successful checkout navigates to "charge".
 * ChargeScreen shows vm.pendingSale, or vm.lastReceipt once no sale is pending. A product id of 0
 * marks a new product, both for the editor's title and empty fields and for the saveProduct call.
 */
package com.galtatec.bridgepay.business.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.navigation.NavController
import com.galtatec.bridgepay.business.BizViewModel
import com.galtatec.bridgepay.business.BizViewModel.Companion.money
import com.galtatec.bridgepay.business.data.Product
import kotlinx.coroutines.launch

/**
 * Formats a figure without a trailing .0 when it is whole: 3.0 gives "3", while 2.5 stays "2.5".
 */
private fun num(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

/** Products and the inventory summary; add, edit and delete products. */
@Composable
fun ShopScreen(vm: BizViewModel, nav: NavController) {
    // The product in the editor dialog. Null hides the dialog, and a Product with id 0 is a new
    // one. Plain remember means the dialog closes on recreation.
    var editing by remember { mutableStateOf<Product?>(null) }
    // Tied to this composition; used to wait for a delete before reloading inventory.
    val scope = rememberCoroutineScope()
    // Products and the inventory summary both load once on entry.
    LaunchedEffect(Unit) { vm.loadProducts(); vm.loadInventory() }
    Box(Modifier.fillMaxSize()) {
        BizScreen("Shop", { nav.popBackStack() }) {
            vm.inventory?.let { inv ->
                Text("SKUs: ${inv.skuCount} · Stock value: ${money(inv.stockValue, inv.currency)}")
                // An empty lowStock list joins to a blank string, which shows as "none".
                Text("Low stock: " + inv.lowStock.joinToString { it.name }.ifBlank { "none" })
            }
            // A blank template with id 0 opens the editor for a new product.
            Button(onClick = { editing = Product(0, "", "", 0.0, 0.0, 0.0, 0.0, false, true, "", 0.0) },
                Modifier.fillMaxWidth()) { Text("Add product") }
            LoadNote(vm.productsState, vm.products.isEmpty(), "No products yet.") { vm.loadProducts() }
            vm.products.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.name, style = MaterialTheme.typography.titleMedium)
                        Text("${p.sku} · ${money(p.price)} · stock ${num(p.stockQty)}" + if (p.lowStock) " · low" else "")
                    }
                    TextButton(onClick = { editing = p }) { Text("Edit") }
                    // Joining the delete's job before loadInventory makes the summary count the
                    // deletion.
                    TextButton(onClick = { scope.launch { vm.deleteProduct(p.id).join(); vm.loadInventory() } }) { Text("Delete") }
                }
            }
        }
        editing?.let { p ->
            var name by remember(p) { mutableStateOf(p.name) }
            var sku by remember(p) { mutableStateOf(p.sku) }
            // A new product starts with empty figures; an edited one with its own.
            val shown = { v: Double -> if (p.id == 0) "" else num(v) }
            // Keyed on p, so opening another product resets every field. An edited price of 40.0
            // opens as "40".
            var price by remember(p) { mutableStateOf(shown(p.price)) }
            var cost by remember(p) { mutableStateOf(shown(p.cost)) }
            var stock by remember(p) { mutableStateOf(shown(p.stockQty)) }
            var reorder by remember(p) { mutableStateOf(shown(p.reorderPoint)) }
            // Empty or unparseable figures are sent as 0.0. The dialog closes and inventory
            // reloads only when saveProduct calls back.
            BizFormDialog(if (p.id == 0) "New product" else "Edit ${p.name}", "Save", onDismiss = { editing = null }, onConfirm = {
                vm.saveProduct(p.id, name.trim(), sku.trim(), price.toDoubleOrNull() ?: 0.0, cost.toDoubleOrNull() ?: 0.0,
                    stock.toDoubleOrNull() ?: 0.0, reorder.toDoubleOrNull() ?: 0.0) { editing = null; vm.loadInventory() }
            }) {
                BizField(name, { name = it }, "Name")
                BizField(sku, { sku = it }, "SKU")
                BizField(price, { price = it }, "Price", KeyboardType.Decimal)
                BizField(cost, { cost = it }, "Cost", KeyboardType.Decimal)
                BizField(stock, { stock = it }, "Stock", KeyboardType.Decimal)
                BizField(reorder, { reorder = it }, "Reorder at", KeyboardType.Decimal)
            }
        }
    }
}

/** The point of sale: tap products or enter a SKU, set quantities, check out. */
@Composable
fun SellScreen(vm: BizViewModel, nav: NavController) = BizScreen("Sell", { nav.popBackStack() }) {
    var sku by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { vm.loadProducts() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { BizField(sku, { sku = it }, "SKU (type or scan)") }
        // Add SKU is disabled while the field is blank. The field clears only when scanToCart
        // calls back.
        TextButton(onClick = { vm.scanToCart(sku.trim()) { sku = "" } }, enabled = sku.isNotBlank()) { Text("Add SKU") }
    }
    // Each cart entry pairs a product with a Double quantity. The row total is price times
    // quantity, for example 40.0 × 2.5 = 100.0.
    vm.cart.forEach { (p, qty) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${p.name} × ${num(qty)}", Modifier.weight(1f))
            // The minus button sends qty − 1 with no floor applied here.
            TextButton(onClick = { vm.setQty(p.id, qty - 1) }) { Text("−") }
            TextButton(onClick = { vm.setQty(p.id, qty + 1) }) { Text("+") }
            Text(money(p.price * qty))
        }
    }
    Text("Total: ${money(vm.cartTotal)}", style = MaterialTheme.typography.titleLarge)
    Row {
        OutlinedButton(onClick = { vm.clearCart() }) { Text("Clear") }
        // Moves to the charge screen only from checkout's callback.
        Button(onClick = { vm.checkout { nav.navigate("charge") } }, Modifier.weight(1f), enabled = !vm.busy) { Text("Checkout") }
    }
    HorizontalDivider()
    LoadNote(vm.productsState, vm.products.isEmpty(), "Add products in the shop first.") { vm.loadProducts() }
    // Tapping a product's line adds it to the cart.
    vm.products.forEach { p ->
        Text("${p.name} · ${money(p.price)}", Modifier.fillMaxWidth().clickable { vm.addToCart(p) })
    }
}

/** The customer pays the pending sale with their phone and PIN; then the receipt. */
@Composable
fun ChargeScreen(vm: BizViewModel, nav: NavController) = BizScreen("Charge", { nav.popBackStack() }) {
    var phone by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    // The when below picks the pending sale first, then the last receipt, then a note that no sale
    // is waiting.
    val sale = vm.pendingSale
    when {
        sale != null -> {
            Text("Invoice ${sale.reference}")
            Text("Amount due: ${money(sale.subtotal)}", style = MaterialTheme.typography.titleLarge)
            BizField(phone, { phone = it }, "Customer phone", KeyboardType.Phone)
            BizField(pin, { pin = it }, "Customer PIN", KeyboardType.NumberPassword)
            // The callback is empty. After a charge, the view switches only when pendingSale and
            // lastReceipt change.
            Button(onClick = { vm.chargeSale(phone.trim(), pin) {} }, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("Charge") }
        }
        vm.lastReceipt != null -> {
            Text("Receipt", style = MaterialTheme.typography.titleMedium)
            Text(vm.lastReceipt.orEmpty())
            // Pops back to the dashboard route and keeps it, so Sell and Charge leave the back
            // stack.
            Button(onClick = { nav.popBackStack("dashboard", false) }, Modifier.fillMaxWidth()) { Text("Done") }
        }
        else -> Text("No sale waiting. Start one from Sell.")
    }
}

/** Sales with today's count and total. */
@Composable
fun SalesScreen(vm: BizViewModel, nav: NavController) = BizScreen("Sales", { nav.popBackStack() }) {
    LaunchedEffect(Unit) { vm.loadSales() }
    // Today's count and total come from the view model, not from summing the list below.
    Text("Today: ${vm.todaySalesCount} sales · ${money(vm.todaySalesTotal)}", style = MaterialTheme.typography.titleMedium)
    LoadNote(vm.salesState, vm.sales.isEmpty(), "No sales yet.") { vm.loadSales() }
    vm.sales.forEach { s ->
        Text("${s.reference} · ${money(s.total)} · ${s.customer} · ${s.date}")
    }
}
