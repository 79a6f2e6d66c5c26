/*
 * Product fields from one CSV row, with category by name, no id.
 */
package com.example.barokahstore.data

data class ParsedProduct(
    val barcode: String,
    val name: String,
    val buyPrice: Double,
    val sellPrice: Double,
    val stock: Int,
    val unit: String,
    val categoryName: String?
)
