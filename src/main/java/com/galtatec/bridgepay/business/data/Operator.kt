/*
 * Immutable operator record: numeric id, name, msisdn, role string and an active flag.
 */
package com.galtatec.bridgepay.business.data

data class Operator(
    val id: Int, val name: String, val msisdn: String, val role: String, val active: Boolean,
)
