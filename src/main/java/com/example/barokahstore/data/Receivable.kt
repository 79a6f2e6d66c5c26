/*
 * Immutable customer receivable with total and paid amounts as Double; transactionId, dueDate,
 * notes and paidBy may be null.
 */
package com.example.barokahstore.data

data class Receivable(
    val id: Int,
    val transactionId: Int?,
    val invoiceNo: String,
    val customerName: String,
    val totalAmount: Double,
    val paidAmount: Double,
    val dueDate: String?,
    val notes: String?,
    val status: String,
    val paidBy: String?,
    val createdAt: String
)
