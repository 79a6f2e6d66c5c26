/*
 * Immutable store settings: name, address, phone, receipt header and footer, and low-stock
 * threshold.
 */
package com.example.barokahstore.data

data class Settings(
    val id: Int,
    val storeName: String,
    val storeAddress: String,
    val storePhone: String,
    val receiptHeader: String,
    val receiptFooter: String,
    val lowStockThreshold: Int
)
