package com.example.barokahstore.data

/**
 * One sold line; productName and price are snapshots, and productId is null once the product is
 * deleted.
 */
data class TransactionDetail(
    val id: Int,
    val transactionId: Int,
    val productId: Int?,
    val productName: String,
    val price: Double,
    val qty: Int,
    val subtotal: Double
)
