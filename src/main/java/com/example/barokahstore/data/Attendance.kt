/*
 * One attendance record for a user; check-out and notes may be null.
 */
package com.example.barokahstore.data

data class Attendance(
    val id: Int,
    val userId: Int,
    val userName: String,
    val checkIn: String,
    val checkOut: String?,
    val date: String,
    val status: String,
    val notes: String?
)
