/*
 * Inventory summary: a list of low-stock products, the SKU count, and stock value with its
 * currency.
 */
package com.galtatec.bridgepay.business.data

data class InventoryInfo(
    val lowStock: List<Product>, val skuCount: Int,
    val stockValue: Double, val currency: String,
)
