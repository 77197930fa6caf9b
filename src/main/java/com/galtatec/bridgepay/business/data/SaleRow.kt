package com.galtatec.bridgepay.business.data

/** A sale row. */
data class SaleRow(
    val reference: String, val total: Double, val customer: String, val code: String, val date: String,
)
