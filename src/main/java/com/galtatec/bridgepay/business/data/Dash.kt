/*
 * Immutable snapshot of a balance and its currency, with today's collection and payment totals and
 * their counts.
 */
package com.galtatec.bridgepay.business.data

data class Dash(
    val balance: Double, val currency: String,
    val todayCollections: Double, val collectionsCount: Int,
    val todayPayments: Double, val paymentsCount: Int,
    val merchant: String, val operator: String, val requiresKyc: Boolean,
)
