/*
 * Shows sales figures for a date range chosen by two read-only date fields. The range is held as
 * two "yyyy-MM-dd" strings in state, and the only way to change either one is through the platform
 * date picker. A LaunchedEffect keyed on both strings re-reads the per-day report and the
 * best-seller list from dbHelper whenever either date changes, and once on first composition. The
 * report card adds a computed total row after the day rows. The best-seller card ranks items in
 * the order the query returns them.
 */
package com.example.barokahstore.ui.screens

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.barokahstore.data.BestSellerProduct
import com.example.barokahstore.data.DatabaseHelper
import com.example.barokahstore.data.SalesReport
import com.example.barokahstore.data.User
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@Composable
fun LaporanScreen(dbHelper: DatabaseHelper, currentUser: User) {
    // The pickers build the same pattern by hand, so strings from sdf and from the dialog can be
    // parsed back and forth.
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    // The period starts at the first day of this month and ends today.
    var fromDate by remember { mutableStateOf(sdf.format(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }.time)) }
    // remember keeps the first-composition value, so "today" does not move on recomposition.
    var toDate by remember { mutableStateOf(sdf.format(Calendar.getInstance().time)) }

    // Both lists start empty until the effect first runs, so the first frame shows the no-sales
    // message.
    var reportList by remember { mutableStateOf(listOf<SalesReport>()) }
    var bestSellers by remember { mutableStateOf(listOf<BestSellerProduct>()) }

    val context = LocalContext.current

    // Opens a picker on the given "yyyy-MM-dd" date and hands back the picked one in that format.
    fun pickDate(current: String, onPicked: (String) -> Unit) {
        // current must match sdf's pattern for parse to succeed; both date states only ever hold
        // sdf output or picker output. The calendar seeds the dialog with the date already shown.
        val calendar = Calendar.getInstance().apply { time = sdf.parse(current)!! }
        // The dialog's month is zero-based, hence month + 1. padStart makes two digits, so month
        // index 2 and day 5 become "-03-05", matching sdf.
        DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                onPicked("$year-${(month + 1).toString().padStart(2, '0')}-${dayOfMonth.toString().padStart(2, '0')}")
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    // Both queries use the same from/to pair, so the two cards always describe one period.
    fun refreshReport() {
        reportList = dbHelper.getSalesReport(fromDate, toDate)
        bestSellers = dbHelper.getBestSellers(fromDate, toDate)
    }

    // A change to either key cancels the running effect and starts a new one, reloading both lists
    // from the new range.
    LaunchedEffect(fromDate, toDate) {
        refreshReport()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // One loop builds both fields. The label string decides which state receives the
            // picked date, so renaming "Dari" means changing the check inside the callback too.
            listOf("Dari" to fromDate, "Sampai" to toDate).forEach { (label, value) ->
                OutlinedTextField(
                    value = value,
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier.weight(1f),
                    label = { Text(label) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    trailingIcon = {
                        IconButton(onClick = {
                            pickDate(value) { picked -> if (label == "Dari") fromDate = picked else toDate = picked }
                        }) {
                            // Putting the label in the description keeps the two buttons
                            // distinguishable to screen readers.
                            Icon(imageVector = Icons.Default.DateRange, contentDescription = "Pilih $label", tint = Color(0xFF1E293B))
                        }
                    }
                )
            }
        }

        // --- Daily revenue, cost and profit ---
        SectionCard("Laporan Penjualan") {
            if (reportList.isEmpty()) {
                Text(text = "Tidak ada penjualan pada periode ini", color = Color.Gray, fontSize = 14.sp)
            } else {
                // The total row reuses SalesReport, with "Total" in the date slot and each column
                // summed. For example, two days with revenue 10000 and 15000 give 25000.
                val totalRow = SalesReport(
                    "Total",
                    reportList.sumOf { it.revenue },
                    reportList.sumOf { it.cost },
                    reportList.sumOf { it.profit }
                )
                (reportList + totalRow).forEach { row ->
                    if (row === totalRow) Divider()
                    // For the total row this prints "Total", and it follows the divider drawn by
                    // the reference check above.
                    Text(text = row.date, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text(
                        text = "Pendapatan: ${formatRupiah(row.revenue)}\nModal: ${formatRupiah(row.cost)}\nLaba: ${formatRupiah(row.profit)}",
                        fontSize = 12.sp,
                        color = Color.DarkGray
                    )
                }
            }
        }

        // --- Best sellers ---
        SectionCard("Produk Terlaris") {
            // Ranks start at 1 and follow list position. An empty list leaves this card without
            // rows or any message.
            bestSellers.forEachIndexed { index, item ->
                Text(text = "${index + 1}. ${item.productName}", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(text = "${item.totalQty} terjual | ${formatRupiah(item.revenue)}", fontSize = 12.sp, color = Color.Gray)
            }
        }
    }
}
