/*
 * Immutable transaction record; type, direction, state and date are kept as plain strings.
 */
package com.galtatec.bridgepay.business.data

data class BizTxn(
    val code: String,
    val type: String,
    val amount: Double,
    val direction: String,
    val counterparty: String,
    val state: String,
    val date: String,
)
