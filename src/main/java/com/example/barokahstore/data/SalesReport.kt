/*
 * Immutable per-date row of revenue, cost and profit, all held as Double.
 */
package com.example.barokahstore.data

data class SalesReport(
    val date: String,
    val revenue: Double,
    val cost: Double,
    val profit: Double
)
