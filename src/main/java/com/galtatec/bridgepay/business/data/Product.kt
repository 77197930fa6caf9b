/*
 * Holds one product's pricing, stock levels and category as immutable values.
 */
package com.galtatec.bridgepay.business.data

/**
 * lowStock and marginPct are stored as given, not computed from the other fields.
 */
data class Product(
    val id: Int,
    val name: String,
    val sku: String,
    val price: Double,
    val cost: Double,
    val stockQty: Double,
    val reorderPoint: Double,
    val lowStock: Boolean,
    val trackStock: Boolean,
    val category: String,
    val marginPct: Double,
)
