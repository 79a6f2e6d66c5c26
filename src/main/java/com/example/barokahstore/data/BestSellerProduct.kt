/*
 * Holds a product name with a total quantity and a revenue amount.
 */
package com.example.barokahstore.data

data class BestSellerProduct(
    val productName: String,
    val totalQty: Int,
    val revenue: Double
)
