package com.galtatec.bridgepay.business.data

/** Result of creating a sale. */
data class SaleResult(val saleId: Int, val reference: String, val subtotal: Double, val qr: String)
