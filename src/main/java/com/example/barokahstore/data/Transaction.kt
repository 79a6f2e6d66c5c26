/*
 * Immutable sale record with amounts as Double and dates as strings; only customerName and dueDate
 * may be null.
 */
package com.example.barokahstore.data

data class Transaction(
    val id: Int,
    val invoiceNo: String,
    val userId: Int,
    val cashierName: String,
    val totalAmount: Double,
    val discount: Double,
    val grandTotal: Double,
    val pay: Double,
    val changeAmount: Double,
    val paymentType: String,
    val customerName: String?,
    val dueDate: String?,
    val status: String,
    val createdAt: String
)
