/*
 * Defines the fixed set of screens the app can show, each pairing a display title with a Material
 * icon; code that walks the constants gets them in the declaration order below.
 */
package com.example.barokahstore

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Titles are plain string literals rather than resources, so they stay the same whatever the
 * device language.
 */
enum class AppScreen(val title: String, val icon: ImageVector) {
    Dashboard("Dashboard", Icons.Default.Home),
    Kasir("Kasir", Icons.Default.ShoppingCart),
    Stok("Stok Barang", Icons.Default.List),
    Piutang("Piutang", Icons.Default.Star),
    History("Riwayat Sales", Icons.Default.Refresh),
    Absensi("Absensi", Icons.Default.AccountBox),
    Laporan("Laporan", Icons.Default.Menu),
    Pengaturan("Pengaturan", Icons.Default.Settings)
}
