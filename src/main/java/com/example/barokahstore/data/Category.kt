/*
 * Pairs a numeric category id with its display name.
 */
package com.example.barokahstore.data

data class Category(
    val id: Int,
    val name: String
)
