package com.example.barokahstore.data

/**
 * A logged-in account; role is "admin" or "kasir". The password is never loaded into it.
 */
data class User(
    val id: Int,
    val username: String,
    val name: String,
    val role: String
)
