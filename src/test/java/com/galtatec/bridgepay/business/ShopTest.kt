/*
 * Covers products, inventory and selling. product builds a Product whose cost is half its price,
 * with reorder point 2 and fixed trailing fields. open saves those products through BizApi for a
 * fresh merchant before the app starts, so they are there at the first load. The UI tests add and
 * edit products, sell a two-line cart charged to a customer's wallet and read stock back from the
 * API, and check each error message. The last test drives BizViewModel's cart directly.
 */
package com.galtatec.bridgepay.business

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.galtatec.bridgepay.business.data.BizApi
import com.galtatec.bridgepay.business.data.Product
import com.galtatec.bridgepay.business.data.Res
import com.galtatec.bridgepay.business.data.SaleResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopTest {
    @get:Rule(order = 0) val api = BackendRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    /**
     * For example, price 60 gives cost 30; the stock is passed in and the reorder point is always
     * 2.
     */
    private fun product(name: String, sku: String, price: Double, stock: Double) =
        Product(0, name, sku, price, price / 2, stock, 2.0, false, true, "", 0.0)

    private fun open(vararg products: Product): String {
        val token = api.savedLogin(api.approvedMerchant())
        // Id 0 saves every product as a new one.
        runBlocking { products.forEach { BizApi.productSave(token, 0, it.name, it.sku, it.price, it.cost, it.stockQty, it.reorderPoint) } }
        api.launch()
        ui.waitFor("Mama Pima Shop")
        return token
    }

    @Test fun productsAreAddedAndEditedAndCountInTheInventory() {
        open()
        ui.tap("Shop")
        ui.tap("Add product")
        ui.waitFor("Name").performTextInput("Sugar 1kg")
        ui.waitFor("SKU").performTextInput("SUG1")
        ui.keypad("Price", "180")
        ui.keypad("Cost", "150")
        ui.keypad("Stock", "10")
        ui.keypad("Reorder at", "3")
        ui.tap("Save")
        ui.waitFor("SUG1 · KES 180.00 · stock 10")
        // Stock value is cost times stock: 150 × 10 = 1,500.
        ui.waitFor("SKUs: 1 · Stock value: KES 1,500.00")
        ui.tap("Edit")
        // Tapping the shown stock opens its keypad; the two deletes clear "10" before 2 is typed.
        ui.waitFor("10").performClick()
        ui.onNodeWithContentDescription("Delete").performClick()
        ui.onNodeWithContentDescription("Delete").performClick()
        ui.tap("2"); ui.tap("Done")
        ui.tap("Save")
        // Stock 2 is at or below the reorder point 3, so the row is marked low.
        ui.waitFor("SUG1 · KES 180.00 · stock 2 · low")
        ui.waitFor("Low stock: Sugar 1kg")
        // 150 × 2 = 300.
        ui.waitFor("SKUs: 1 · Stock value: KES 300.00")
    }

    @Test fun aCartOfTwoIsChargedToACustomer() {
        val token = open(product("Milk 500ml", "MLK5", 60.0, 20.0), product("Bread", "BRD1", 55.0, 10.0))
        ui.tap("Sell")
        ui.tap("Milk 500ml · KES 60.00")
        ui.waitFor("SKU (type or scan)").performTextInput("BRD1")
        ui.tap("Add SKU")
        ui.waitFor("Bread × 1")
        ui.tap("+")
        // The + tapped is expected to raise Milk, the first line, to 2.
        ui.waitFor("Milk 500ml × 2")
        // 60 × 2 + 55 × 1 = 175.
        ui.waitFor("Total: KES 175.00")
        ui.tap("Checkout")
        ui.waitFor("Amount due: KES 175.00")
        ui.keypad("Customer phone", BackendRule.RICH)
        ui.keypad("Customer PIN", BackendRule.RICH_PIN)
        ui.tap("Charge")
        ui.waitFor("Paid KES 175.00 • S", substring = true)
        val stock = runBlocking { (BizApi.products(token) as Res.Ok).data.associate { it.sku to it.stockQty } }
        // Charging must take the sold quantities off stock: 20 − 2 = 18 and 10 − 1 = 9.
        assertEquals(mapOf("MLK5" to 18.0, "BRD1" to 9.0), stock)
        ui.tap("Done")
        ui.waitFor("Collected today: KES 175.00 (1)")
        ui.tap("Sales")
        ui.waitFor("Today: 1 sales · KES 175.00")
        ui.waitFor("KES 175.00 · ${BackendRule.RICH}", substring = true)
    }

    @Test fun anUnknownSkuAnEmptyCartAndAWrongPinEachSayWhy() {
        open(product("Soap", "SOP1", 90.0, 5.0))
        ui.tap("Sell")
        ui.waitFor("SKU (type or scan)").performTextInput("NOPE")
        ui.tap("Add SKU")
        // An unknown SKU is expected to leave the cart empty, which the next Checkout relies on.
        ui.waitFor("No product with SKU NOPE.")
        ui.tap("Checkout")
        ui.waitFor("Cart is empty.")
        ui.tap("Soap · KES 90.00")
        ui.tap("Checkout")
        ui.keypad("Customer phone", BackendRule.RICH)
        ui.keypad("Customer PIN", "0000")
        ui.tap("Charge")
        ui.waitFor("Wrong customer PIN.")
        // After the wrong PIN the checkout stays open with the same amount due.
        ui.waitFor("Amount due: KES 90.00")
    }

    @Test fun theCartAddsUpAndDropsZeroLines() {
        val vm = BizViewModel(ApplicationProvider.getApplicationContext<Application>())
        // Distinct ids are set with copy because setQty addresses lines by product id.
        val milk = product("Milk", "M", 60.0, 9.0).copy(id = 1); val bread = product("Bread", "B", 55.5, 9.0).copy(id = 2)
        vm.addToCart(milk); vm.addToCart(bread); vm.addToCart(milk)
        // Adding milk again raises its line to 2 rather than adding a new line, and first-add
        // order is kept.
        assertEquals(listOf(milk to 2.0, bread to 1.0), vm.cart)
        vm.setQty(2, 2.5)
        // Bread 55.5 × 2.5 = 138.75 plus milk 60 × 2 = 120. The tolerance absorbs Double rounding.
        assertEquals(120.0 + 138.75, vm.cartTotal, 1e-9)
        vm.setQty(1, 0.0)
        // A quantity of zero removes the line.
        assertEquals(listOf(bread to 2.5), vm.cart)
        // pendingSale is set first so the test can show that clearCart resets it as well.
        vm.pendingSale = SaleResult(7, "INV-7", 138.75, "")
        vm.clearCart()
        assertEquals(emptyList<Pair<Product, Double>>(), vm.cart); assertEquals(null, vm.pendingSale)
    }
}
