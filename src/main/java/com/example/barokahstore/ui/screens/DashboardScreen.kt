/*
 * Shows today's store figures, a seven-day sales bar chart and the products dbHelper reports as
 * low on stock. Six state values hold the figures. refreshDashboard fills them all from dbHelper
 * in one pass when the screen enters composition. Sales, credit and chart queries take isAdmin and
 * the user's id. The low-stock and staff queries take no user arguments, so every role sees the
 * same values there. Amounts are shown through formatRupiah, and counts are shown as plain text.
 */
package com.example.barokahstore.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.barokahstore.data.DatabaseHelper
import com.example.barokahstore.data.Product
import com.example.barokahstore.data.User

@Composable
fun DashboardScreen(dbHelper: DatabaseHelper, currentUser: User) {
    // Admins see the whole store's figures; anyone else sees only their own sales and credit.
    val isAdmin = currentUser.role == "admin"

    // All figures start at zero, so until the load finishes the cards show "Rp 0" and zero counts.
    var todaySales by remember { mutableStateOf(0.0) }
    var activePiutang by remember { mutableStateOf(0.0) }
    var lowStockCount by remember { mutableStateOf(0) }
    var staffPresent by remember { mutableStateOf(0) }
    // One label and amount per chart row, drawn in the order dbHelper returns them.
    var chartData by remember { mutableStateOf(listOf<Pair<String, Double>>()) }
    var lowStockProducts by remember { mutableStateOf(listOf<Product>()) }

    fun refreshDashboard() {
        // The threshold is read once and passed to both low-stock queries, so the count card and
        // the list use the same value.
        val threshold = dbHelper.getSettings().lowStockThreshold
        todaySales = dbHelper.getTodaySales(isAdmin, currentUser.id)
        activePiutang = dbHelper.getActivePiutangAmount(isAdmin, currentUser.id)
        lowStockCount = dbHelper.getLowStockCount(threshold)
        // No user or role argument: admins and staff see the same number.
        staffPresent = dbHelper.getActiveStaffCountToday()
        chartData = dbHelper.getSalesChartData(isAdmin, currentUser.id)
        lowStockProducts = dbHelper.getLowStockProducts(threshold)
    }

    // The screen is composed anew each time it is opened from the menu, so this reloads then.
    LaunchedEffect(Unit) {
        refreshDashboard()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            StatCard("Penjualan Hari Ini", formatRupiah(todaySales), Color(0xFF4F46E5), Modifier.weight(1f))
            StatCard("Piutang Aktif", formatRupiah(activePiutang), Color(0xFFDC2626), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            StatCard("Stok Menipis", "$lowStockCount produk", Color(0xFFD97706), Modifier.weight(1f))
            StatCard("Staf Hadir", "$staffPresent orang", Color(0xFF059669), Modifier.weight(1f))
        }

        // --- 7-day chart: each bar is the day's share of the week's highest day ---
        SectionCard("Penjualan 7 Hari Terakhir") {
            // maxAmount is 0.0 for an empty list or when every amount is 0. The width check below
            // then gives zero-width bars instead of dividing by zero.
            val maxAmount = chartData.maxOfOrNull { it.second } ?: 0.0
            chartData.forEach { (label, amount) ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A fixed label width lines every bar up at the same starting point.
                    Text(text = label, fontSize = 12.sp, modifier = Modifier.width(52.dp))
                    // The weighted outer Box sets the full bar area, and the inner Box fills a
                    // fraction of it.
                    Box(modifier = Modifier.weight(1f)) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(if (maxAmount > 0) (amount / maxAmount).toFloat() else 0f)
                                .height(14.dp)
                                .background(Color(0xFF4F46E5), RoundedCornerShape(4.dp))
                        )
                    }
                    // The rupiah amount follows each bar, so days with zero-width bars still show
                    // a value.
                    Text(text = formatRupiah(amount), fontSize = 12.sp)
                }
            }
        }

        // --- Low stock list ---
        SectionCard("Stok Menipis") {
            // The message and the forEach are not exclusive branches; with an empty list only the
            // message draws anything.
            if (lowStockProducts.isEmpty()) {
                Text(text = "Semua stok aman", color = Color.Gray, fontSize = 13.sp)
            }
            lowStockProducts.forEach { product ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text(text = product.name, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Text(text = "${product.stock} ${product.unit}", fontSize = 13.sp, color = Color.Red, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Title in grey above the value in the given accent colour. The caller's modifier carries the
 * weight that splits a row into equal halves.
 */
@Composable
private fun StatCard(title: String, value: String, color: Color, modifier: Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(text = title, color = Color.Gray, fontSize = 12.sp)
            Text(text = value, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}
