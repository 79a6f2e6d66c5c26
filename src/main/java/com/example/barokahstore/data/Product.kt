/*
 * Product with an id; categoryId may be null and categoryName defaults to null.
 */
package com.example.barokahstore.data

data class Product(
    val id: Int,
    val barcode: String,
    val name: String,
    val buyPrice: Double,
    val sellPrice: Double,
    val stock: Int,
    val unit: String,
    val categoryId: Int?,
    val categoryName: String? = null
)
