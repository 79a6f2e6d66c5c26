/*
 * Shows the stored sales transactions from the DatabaseHelper as a filterable list, with an
 * invoice text filter and a date filter picked from a platform DatePickerDialog. All screen state
 * lives in remembered Compose variables, and a LaunchedEffect keyed on both filter strings reloads
 * the list through refreshHistory whenever either filter changes. Tapping Detail loads that
 * transaction's rows and opens a details dialog. For admin users, Hapus opens a confirmation
 * dialog whose confirm action deletes the transaction and then reloads the list with the current
 * filters.
 */
package com.example.barokahstore.ui.screens

import android.app.DatePickerDialog
import android.widget.DatePicker
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.barokahstore.data.DatabaseHelper
import com.example.barokahstore.data.Transaction
import com.example.barokahstore.data.TransactionDetail
import com.example.barokahstore.data.User
import java.util.Calendar

/**
 * Renders the history screen for currentUser, whose role decides whether delete actions appear,
 * and reads and deletes data through dbHelper.
 */
@Composable
fun HistoryScreen(dbHelper: DatabaseHelper, currentUser: User) {
    // Exact, case-sensitive match, so any other role string, including "Admin", hides every delete
    // button.
    val isAdmin = currentUser.role == "admin"

    // Free text typed by the user; the list is reloaded on each keystroke.
    var invoiceQuery by remember { mutableStateOf("") }
    // Only the picker callback sets this, to a zero-padded year-month-day string, and the clear
    // icon resets it to an empty string.
    var dateQuery by remember { mutableStateOf("") }

    // Transactions shown in the list
    var transactionsList by remember { mutableStateOf(listOf<Transaction>()) }

    // The picker needs an Android Context, so it is taken from the composition.
    val context = LocalContext.current
    // A new Calendar is made on each recomposition, but it is read only when the remember block
    // below first runs. The picker therefore opens on the date at which the screen was first
    // composed.
    val calendar = Calendar.getInstance()

    // Without remember keys, the dialog is built once and reused, so every show() call opens the
    // same instance.
    val datePickerDialog = remember {
        DatePickerDialog(
            context,
            { _: DatePicker, year: Int, month: Int, dayOfMonth: Int ->
                val monthStr = (month + 1).toString().padStart(2, '0')
                // The picker's month is zero-based, so one is added before padding. For example,
                // month index 2 and day 7 become "03" and "07", which keeps the string at a fixed
                // width.
                val dayStr = dayOfMonth.toString().padStart(2, '0')
                // Setting this state changes a LaunchedEffect key, which triggers the reload.
                dateQuery = "$year-$monthStr-$dayStr"
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    // Detail Dialog Details
    var showDetailsDialog by remember { mutableStateOf(false) }
    // Set when Detail is tapped and replaced on the next tap. It is never reset to null, so the !!
    // reads in the dialog rely on the guard around it.
    var selectedTransaction by remember { mutableStateOf<Transaction?>(null) }
    // Fetched at click time rather than in composition, so the dialog shows a snapshot taken when
    // it was opened.
    var selectedDetailsList by remember { mutableStateOf(listOf<TransactionDetail>()) }

    // Admin Delete Dialog Details
    var showDeleteConfirmDialog by remember { mutableStateOf(false) }
    // Kept after the dialog closes; the dialog's visibility is driven only by
    // showDeleteConfirmDialog.
    var transactionToDelete by remember { mutableStateOf<Transaction?>(null) }

    // Function to load data
    fun refreshHistory() {
        // Each filter is trimmed, and blank or whitespace-only input becomes null, so the helper
        // receives null for an unused filter instead of an empty string. The query is a plain
        // blocking call with no coroutine switch.
        transactionsList = dbHelper.getAllTransactions(
            invoiceQuery.trim().ifEmpty { null },
            dateQuery.trim().ifEmpty { null }
        )
    }

    // Automatically reload when queries change
    LaunchedEffect(invoiceQuery, dateQuery) {
        // Runs on first composition and again whenever either key changes. Because refreshHistory
        // does not suspend, a restarted effect still finishes the load it began.
        refreshHistory()
    }

    // The list Card below uses weight(1f), so it takes whatever height the filter row leaves.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // --- Search / Filters ---
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Search Box
            OutlinedTextField(
                value = invoiceQuery,
                onValueChange = { invoiceQuery = it },
                placeholder = { Text("Cari No Invoice...", fontSize = 13.sp) },
                modifier = Modifier.weight(1.2f),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                leadingIcon = { Icon(imageVector = Icons.Default.Search, contentDescription = null, tint = Color(0xFF1E293B)) }
            )

            // Date Picker Box
            OutlinedTextField(
                value = dateQuery,
                onValueChange = {},
                placeholder = { Text("Pilih tanggal...", fontSize = 13.sp) },
                readOnly = true,
                modifier = Modifier
                    .weight(0.8f)
                    .clickable {
                        // Typing is blocked by readOnly and an empty onValueChange, so this date
                        // is entered only through the shared picker.
                        datePickerDialog.show()
                    },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                trailingIcon = {
                    if (dateQuery.isNotEmpty()) {
                        // Clearing empties dateQuery, which reloads without a date filter and
                        // swaps this icon back to the picker icon.
                        IconButton(onClick = { dateQuery = "" }) {
                            Icon(imageVector = Icons.Default.Clear, contentDescription = "Clear date", tint = Color.Gray)
                        }
                    } else {
                        // Offers a second way to open the same picker while no date is chosen.
                        IconButton(onClick = { datePickerDialog.show() }) {
                            Icon(imageVector = Icons.Default.DateRange, contentDescription = "Select Date", tint = Color(0xFF1E293B))
                        }
                    }
                }
            )
        }

        // --- Transactions Table / List ---
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            // The same message appears whether the table is empty or the filters matched nothing.
            if (transactionsList.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = "Transaksi tidak ditemukan", color = Color.Gray, fontSize = 14.sp)
                }
            } else {
                LazyColumn(modifier = Modifier.padding(16.dp)) {
                    // Rows are emitted in the order the helper returns them.
                    items(transactionsList) { trx ->
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White)
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(text = "Invoice: ${trx.invoiceNo}", fontWeight = FontWeight.Bold)
                                Text(text = "Tanggal: ${trx.createdAt}", color = Color.Gray, fontSize = 12.sp)
                                Text(text = "Kasir: ${trx.cashierName}", color = Color.Gray, fontSize = 12.sp)
                                // Uppercasing affects display only; the stored value is unchanged.
                                Text(
                                    text = "Tipe Pembayaran: ${trx.paymentType.uppercase()}",
                                    color = Color.Gray,
                                    fontSize = 12.sp
                                )
                                Text(text = "Total: ${formatRupiah(trx.grandTotal)}", fontWeight = FontWeight.Bold)
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // The details are loaded before showDetailsDialog is set, so
                                    // the dialog's first frame already has its rows.
                                    TextButton(onClick = {
                                        selectedTransaction = trx
                                        // Fetch detail rows
                                        selectedDetailsList = dbHelper.getTransactionDetails(trx.id)
                                        showDetailsDialog = true
                                    }) {
                                        Text("Detail")
                                    }
                                    // For non-admins the button is not composed at all, so the
                                    // delete flow cannot start from this screen.
                                    if (isAdmin) {
                                        TextButton(onClick = {
                                            transactionToDelete = trx
                                            showDeleteConfirmDialog = true
                                        }) {
                                            Text("Hapus")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // --- TRANSACTION DETAILS DIALOG ---
    if (showDetailsDialog && selectedTransaction != null) {
        // Dismissing only clears the flag; selectedTransaction and its rows stay in memory until
        // the next Detail tap.
        Dialog(onDismissRequest = { showDetailsDialog = false }) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(text = "Detail Transaksi", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1F2937), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                    
                    Divider()
                    
                    // Metadata
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The !! is safe here only because of the enclosing null check on
                        // selectedTransaction.
                        Text(text = "Invoice: ${selectedTransaction!!.invoiceNo}", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(text = "Tanggal: ${selectedTransaction!!.createdAt}", fontSize = 12.sp, color = Color.Gray)
                        Text(text = "Kasir: ${selectedTransaction!!.cashierName}", fontSize = 12.sp, color = Color.Gray)
                        Text(
                            text = "Tipe Pembayaran: ${selectedTransaction!!.paymentType.uppercase()}",
                            fontSize = 12.sp,
                            color = Color.Gray
                        )
                        // The customer line is shown only when a name is present.
                        if (selectedTransaction!!.customerName != null) {
                            Text(text = "Pelanggan: ${selectedTransaction!!.customerName}", fontSize = 12.sp, color = Color.Gray)
                        }
                    }

                    Divider()

                    // List of item rows
                    Text(text = "Daftar Item:", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    // A nested lazy list needs a bounded height inside this Column. Capping it at
                    // 200dp makes long item lists scroll rather than stretch the dialog.
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 200.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        items(selectedDetailsList) { det ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // Only the product name is shown for each detail row.
                                Text(text = det.productName, fontSize = 12.sp)
                            }
                        }
                    }

                    Divider()

                    // Total statistics
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End, modifier = Modifier.fillMaxWidth()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Text(text = "Subtotal:", fontSize = 12.sp, color = Color.Gray)
                            // totalAmount is labelled as the subtotal, shown before any discount
                            // line.
                            Text(text = formatRupiah(selectedTransaction!!.totalAmount), fontSize = 12.sp)
                        }
                        // Zero or negative discounts hide this row, so the discount line appears
                        // only for positive values.
                        if (selectedTransaction!!.discount > 0) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                Text(text = "Diskon:", fontSize = 12.sp, color = Color.Gray)
                                // A minus sign is added in front of the formatted amount rather
                                // than negating the value.
                                Text(text = "-${formatRupiah(selectedTransaction!!.discount)}", fontSize = 12.sp)
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Text(text = "Total:", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            // grandTotal is shown as read from the transaction; nothing is
                            // recomputed from the lines above.
                            Text(text = formatRupiah(selectedTransaction!!.grandTotal), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF4F46E5))
                        }
                    }

                    Button(
                        onClick = { showDetailsDialog = false },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
                    ) {
                        Text("TUTUP")
                    }
                }
            }
        }
    }

    // --- ADMIN DELETE CONFIRMATION DIALOG ---
    if (showDeleteConfirmDialog && transactionToDelete != null) {
        // Shown only while both the flag is set and a target transaction exists.
        AlertDialog(
            onDismissRequest = { showDeleteConfirmDialog = false },
            title = { Text("Hapus Riwayat Transaksi?") },
            text = {
                Text("Apakah Anda yakin ingin menghapus transaksi '${transactionToDelete!!.invoiceNo}'? Tindakan ini akan mengembalikan stok produk yang dibeli.")
            },
            confirmButton = {
                Button(
                    onClick = {
                        dbHelper.deleteTransaction(transactionToDelete!!.id)
                        refreshHistory()
                        showDeleteConfirmDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) {
                    Text("YA, HAPUS")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirmDialog = false }) {
                    // Cancelling only hides the dialog. The stale transactionToDelete is ignored
                    // until a new Hapus tap replaces it.
                    Text("BATAL")
                }
            }
        )
    }
}
