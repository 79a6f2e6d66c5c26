/*
 * Shows the store's receivables (piutang) as a searchable, status-filtered list, and lets the user
 * record an installment, settle a balance in full, or add a receivable by hand. Every read and
 * write goes through the DatabaseHelper passed in. Each write is followed by a call to
 * refreshReceivables, which rebuilds receivablesList from a fresh query plus the current search
 * text. Two dialogs, for paying and for adding, are drawn outside the main column and appear only
 * while their show flags are true. Each dialog's fields are cleared by the button that opens it,
 * not when it is dismissed.
 */
package com.example.barokahstore.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.barokahstore.data.DatabaseHelper
import com.example.barokahstore.data.Receivable
import com.example.barokahstore.data.User

/**
 * Holds all screen state in remembered locals, so the filter, search text and expanded rows last
 * across recompositions but start fresh when the screen leaves composition. currentUser is used
 * only for its name, which is passed along with each payment or settlement.
 */
@Composable
fun PiutangScreen(dbHelper: DatabaseHelper, currentUser: User) {
    // The key sent to getAllReceivables; "all" is turned into a null argument rather than being
    // sent as is.
    var selectedFilter by remember { mutableStateOf("all") } // "all", "unpaid", "partial", "paid"
    // Filled only by refreshReceivables; it starts empty, so the "not found" text shows until the
    // first load has run.
    var receivablesList by remember { mutableStateOf<List<Receivable>>(emptyList()) }
    // Applied in memory after the database query, never passed to the database.
    var searchQuery by remember { mutableStateOf("") }
    
    // Pay Dialog State
    var showPayDialog by remember { mutableStateOf(false) }
    // A copy of the row taken when its pay button was tapped; the dialog reads its amounts from
    // this copy, not from the reloaded list.
    var selectedReceivable by remember { mutableStateOf<Receivable?>(null) }
    // Kept as raw text and parsed only when Bayar is pressed, so the user can type freely in the
    // meantime.
    var payAmountText by remember { mutableStateOf("") }
    var noteText by remember { mutableStateOf("") }
    // An empty string means no alert; the dialog shows the red text only when this is non-empty.
    var alertMessage by remember { mutableStateOf("") }

    // Add Manual Dialog State
    var showAddManualDialog by remember { mutableStateOf(false) }
    // These four fields back the manual-add dialog and are reset together by the Tambah button
    // before the dialog opens.
    var manualCustomerName by remember { mutableStateOf("") }
    var manualTotalAmountText by remember { mutableStateOf("") }
    var manualNotesText by remember { mutableStateOf("") }
    // Set only by validation or by a failed insert; it stays until the dialog is opened again.
    var manualAlertMessage by remember { mutableStateOf("") }

    // Expansion is keyed by receivable id, not by list position, so a row stays open after a
    // reload, a filter change or a search change that leaves it in the list; an id with no key
    // counts as collapsed.
    val expandedItems = remember { mutableStateMapOf<Int, Boolean>() }
    // Load receivables
    fun refreshReceivables() {
        // The status filter is applied by the database call, and the search text is applied below
        // on the rows it returns.
        val allReceivables = dbHelper.getAllReceivables(if (selectedFilter == "all") null else selectedFilter)
        // An empty query keeps every row; a query made only of spaces is not empty, so it still
        // filters.
        receivablesList = if (searchQuery.isEmpty()) {
            allReceivables
        } else {
            // The name match ignores case, but the invoice match does not: the query "inv" finds a
            // customer named "Invan" yet not invoice "INV-001", while "INV" finds the invoice.
            allReceivables.filter { it.customerName.contains(searchQuery, ignoreCase = true) || it.invoiceNo.contains(searchQuery) }
        }
    }

    // Runs on first composition and again whenever the filter or the search text changes, so each
    // keystroke triggers a new database query. Writes do not change these keys, which is why every
    // write calls refreshReceivables itself.
    LaunchedEffect(selectedFilter, searchQuery) {
        refreshReceivables()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Search and Add
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Every change to searchQuery restarts the LaunchedEffect above, so the list follows
            // the typed text with no submit button.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Cari nama atau invoice...") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            // Clears the manual-add fields and any old alert first, so the dialog never opens with
            // values left from an earlier attempt.
            Button(
                onClick = {
                    manualCustomerName = ""
                    manualTotalAmountText = ""
                    manualNotesText = ""
                    manualAlertMessage = ""
                    showAddManualDialog = true
                },
                modifier = Modifier.height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
            ) {
                Text("Tambah")
            }
        }

        // Filter Tabs
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each pair is the shown label and the status key; only the key is stored in
            // selectedFilter and sent to the database.
            val filters = listOf(
                "Semua" to "all",
                "Belum Lunas" to "unpaid",
                "Dicicil" to "partial",
                "Lunas" to "paid"
            )
            // Tapping the chip that is already selected writes the same value again, so the state
            // does not change and no reload runs.
            filters.forEach { (label, value) ->
                FilterChip(
                    selected = selectedFilter == value,
                    onClick = { selectedFilter = value },
                    label = { Text(label) }
                )
            }
        }

        // List
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            // This shows both when the database returns no rows for the filter and when the search
            // removes every row.
            if (receivablesList.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Data piutang tidak ditemukan",
                        color = Color.Gray,
                        fontSize = 14.sp
                    )
                }
            } else {
                // The card has weight 1f, so it takes the height left after the search row and
                // chips, and this list scrolls inside that space.
                LazyColumn(
                    modifier = Modifier.padding(16.dp)
                ) {
                    // Each row's expanded flag is read from expandedItems on every composition,
                    // and a tap writes back the opposite of the value read.
                    items(receivablesList) { receivable ->
                        val isExpanded = expandedItems[receivable.id] ?: false
                        // The balance is worked out here, not read from the database: total 100000
                        // with 40000 paid gives "Sisa" 60000.
                        val remaining = receivable.totalAmount - receivable.paidAmount
                        // Tap an entry to show its details and the pay action
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { expandedItems[receivable.id] = !isExpanded }
                                .padding(vertical = 8.dp)
                        ) {
                            Text(
                                text = receivable.customerName,
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp
                            )
                            Text(
                                text = receivable.invoiceNo,
                                color = Color.Gray,
                                fontSize = 12.sp
                            )
                            Text(
                                text = "Sisa: ${formatRupiah(remaining)}",
                                fontSize = 13.sp
                            )
                            // The balance line is always shown; the total, the amount paid and the
                            // actions appear only when the row is expanded.
                            if (isExpanded) {
                                Text(
                                    text = "Total: ${formatRupiah(receivable.totalAmount)}",
                                    fontSize = 12.sp
                                )
                                Text(
                                    text = "Dibayar: ${formatRupiah(receivable.paidAmount)}",
                                    fontSize = 12.sp
                                )
                                // The pay and settle actions are offered only while a balance
                                // is left. Fully paid entries can still be expanded, but they
                                // show only their totals.
                                if (remaining > 0) {
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // Clears the amount, the note and any old alert, then
                                        // takes a copy of this row into selectedReceivable for the
                                        // dialog.
                                        Button(
                                            onClick = {
                                                selectedReceivable = receivable
                                                payAmountText = ""
                                                noteText = ""
                                                alertMessage = ""
                                                showPayDialog = true
                                            }
                                        ) {
                                            Text("Bayar Cicilan")
                                        }
                                        // Pays the whole balance at once, logged as one more
                                        // installment in the user's name.
                                        Button(
                                            onClick = {
                                                dbHelper.markReceivableAsPaid(receivable.id, currentUser.name)
                                                refreshReceivables()
                                            },
                                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF059669))
                                        ) {
                                            Text("Lunasi")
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

    // Pay Installment Dialog
    if (showPayDialog && selectedReceivable != null) {
        // Reached only when the check above finds selectedReceivable non-null. It is worked out
        // from the copy taken when the dialog opened, so it stays the same while the dialog is
        // open, and the amount check below tests against it.
        val remaining = selectedReceivable!!.totalAmount - selectedReceivable!!.paidAmount

        // Dismissing only hides the dialog. The typed amount, the note and selectedReceivable stay
        // set until the next Bayar Cicilan tap overwrites them.
        Dialog(onDismissRequest = { showPayDialog = false }) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(
                        text = "Bayar Cicilan Piutang",
                        color = Color(0xFF1F2937),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )

                    // Customer info
                    Text(
                        text = "Pelanggan: ${selectedReceivable!!.customerName}\nSisa Piutang: ${formatRupiah(remaining)}",
                        color = Color.DarkGray,
                        fontSize = 13.sp
                    )

                    // Installments already paid, newest first; nothing when there are none.
                    val payments = remember(selectedReceivable) { dbHelper.getReceivablePayments(selectedReceivable!!.id) }
                    // The list is remembered with selectedReceivable as its key, so it is loaded
                    // again only when that value changes. A successful payment closes the dialog
                    // instead of updating this list.
                    payments.forEach { payment ->
                        Text(
                            text = "${payment.paymentDate}  ${formatRupiah(payment.payAmount)}\n${payment.note.orEmpty()}",
                            color = Color.Gray,
                            fontSize = 12.sp
                        )
                    }

                    // Alert message
                    if (alertMessage.isNotEmpty()) {
                        // Sits above the input fields, so a validation message is visible without
                        // scrolling past them.
                        Text(
                            text = alertMessage,
                            color = Color.Red,
                            fontSize = 13.sp
                        )
                    }

                    // Pay amount
                    OutlinedTextField(
                        value = payAmountText,
                        onValueChange = { payAmountText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Jumlah Bayar") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )

                    // Note
                    OutlinedTextField(
                        value = noteText,
                        onValueChange = { noteText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Catatan (opsional)") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp)
                    )

                    // Buttons
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Closes the dialog without saving; nothing is written to the database.
                        OutlinedButton(
                            onClick = { showPayDialog = false },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("Batal")
                        }
                        // The checks run in order and the first failure stops the handler with its
                        // message. With a remaining balance of 60000, "60000" is accepted, "60001"
                        // fails the balance check, and "abc" or "1,500" fail to parse.
                        Button(
                            onClick = {
                                if (payAmountText.isBlank()) {
                                    // A blank amount gets its own message before any parsing is
                                    // tried.
                                    alertMessage = "Jumlah bayar harus diisi!"
                                    return@Button
                                }
                                val amount = payAmountText.toDoubleOrNull() ?: 0.0
                                if (amount <= 0) {
                                    // Text that does not parse becomes 0.0 and lands here, along
                                    // with zero and negative numbers. Note that "1.500" parses as
                                    // 1.5 and would pass this check.
                                    alertMessage = "Jumlah bayar tidak valid!"
                                    return@Button
                                }
                                if (amount > remaining) {
                                    // An amount equal to the remaining balance passes; only an
                                    // amount greater than it is rejected.
                                    alertMessage = "Pembayaran melebihi sisa piutang!"
                                    return@Button
                                }

                                // Process payment
                                val success = dbHelper.payReceivableInstallment(
                                    selectedReceivable!!.id,
                                    amount,
                                    if (noteText.trim().isEmpty()) "Pembayaran cicilan" else noteText.trim(),
                                    currentUser.name
                                )

                                if (success) {
                                    // Refresh and close
                                    refreshReceivables()
                                    // The list is reloaded before the dialog closes, so the row
                                    // shows its new balance as soon as the dialog is gone.
                                    showPayDialog = false
                                } else {
                                    // On failure the dialog stays open with the typed amount kept,
                                    // so the user can try again.
                                    alertMessage = "Gagal memproses cicilan!"
                                }
                            },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF059669))
                        ) {
                            Text("Bayar")
                        }
                    }
                }
            }
        }
    }

    // Draws the manual-add dialog; its fields were cleared by the Tambah button before
    // showAddManualDialog became true.
    if (showAddManualDialog) {
        Dialog(onDismissRequest = { showAddManualDialog = false }) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                shape = RoundedCornerShape(16.dp)
            ) {
                // A lazy list is used instead of a column, so the fields can scroll inside the
                // dialog when the notes field grows or the screen is short.
                LazyColumn(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    item {
                        Text("Tambah Piutang Manual")
                    }

                    // Alert message
                    if (manualAlertMessage.isNotEmpty()) {
                        // This item is added only while there is a message, so the rows below it
                        // move down when it appears.
                        item {
                            Text(
                                text = manualAlertMessage,
                                color = Color.Red,
                                fontSize = 13.sp
                            )
                        }
                    }

                    // Customer Name
                    item {
                        OutlinedTextField(
                            value = manualCustomerName,
                            onValueChange = { manualCustomerName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Nama Pelanggan") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp)
                        )
                    }

                    // Total Amount
                    item {
                        OutlinedTextField(
                            value = manualTotalAmountText,
                            onValueChange = { manualTotalAmountText = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Jumlah Piutang") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    }

                    // Notes
                    item {
                        OutlinedTextField(
                            value = manualNotesText,
                            onValueChange = { manualNotesText = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Catatan") },
                            singleLine = false,
                            shape = RoundedCornerShape(10.dp),
                            maxLines = 3
                        )
                    }

                    // Buttons
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            OutlinedButton(
                                onClick = { showAddManualDialog = false },
                                modifier = Modifier.weight(1f)
                            ) {
                                Text("Batal")
                            }
                            // A single message covers a blank name and a blank amount. The total
                            // only needs to be a number above zero, and no upper limit is checked.
                            Button(
                                onClick = {
                                    if (manualCustomerName.isBlank() || manualTotalAmountText.isBlank()) {
                                        // Name and amount are checked for blank text here; the
                                        // notes field is optional and may be sent as an empty
                                        // string.
                                        manualAlertMessage = "Nama dan jumlah piutang harus diisi!"
                                        return@Button
                                    }
                                    val total = manualTotalAmountText.toDoubleOrNull() ?: 0.0
                                    if (total <= 0) {
                                        // Text that does not parse becomes 0.0 and is rejected
                                        // here along with zero and negative values.
                                        manualAlertMessage = "Jumlah piutang tidak valid!"
                                        return@Button
                                    }

                                    val success = dbHelper.insertManualReceivable(
                                        manualCustomerName.trim(),
                                        total,
                                        manualNotesText.trim()
                                    )

                                    if (success) {
                                        // Reloading uses the current filter and search, so the new
                                        // row appears only if it matches both.
                                        refreshReceivables()
                                        showAddManualDialog = false
                                    } else {
                                        // The dialog stays open with every field kept, so the user
                                        // can press Simpan again without retyping.
                                        manualAlertMessage = "Gagal menyimpan piutang!"
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
                            ) {
                                Text("Simpan")
                            }
                        }
                    }
                }
            }
        }
    }
}
