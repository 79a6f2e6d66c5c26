/*
 * Immutable record of one payment, linked to a receivable by its integer id.
 */
package com.example.barokahstore.data

data class ReceivablePayment(
    val id: Int,
    val receivableId: Int,
    val payAmount: Double,
    val paymentDate: String,
    val note: String?
)
