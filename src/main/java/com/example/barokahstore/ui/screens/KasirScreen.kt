/*
 * Runs a point-of-sale checkout. Products go into an in-memory cart by barcode or by tapping a
 * filtered list. After a discount and payment are entered, BAYAR validates the form and saves the
 * sale through dbHelper.saveTransaction. Subtotal, discount and total are not stored; they are
 * recomputed from the cart and text fields on every recomposition. After a successful save, the
 * transaction is read back by invoice number to fill a receipt dialog, the form is cleared and the
 * product list reloads. A failed save keeps everything as it was. The dialog is open while
 * receiptTransaction is non-null and closes when it is set back to null.
 */
package com.example.barokahstore.ui.screens

import android.app.DatePickerDialog
import android.widget.DatePicker
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.barokahstore.data.DatabaseHelper
import com.example.barokahstore.data.Product
import com.example.barokahstore.data.Transaction
import com.example.barokahstore.data.TransactionDetail
import com.example.barokahstore.data.User
import java.util.Calendar

@Composable
fun KasirScreen(dbHelper: DatabaseHelper, currentUser: User) {
    // Loaded on entry and after each sale; the search filter runs over this list.
    var productsList by remember { mutableStateOf(listOf<Product>()) }
    var searchQuery by remember { mutableStateOf("") }
    // Typed barcode; it is cleared only after a successful lookup.
    var barcodeText by remember { mutableStateOf("") }
    // Each entry is a product and its quantity, in the order the products were added.
    val cart = remember { mutableStateListOf<Pair<Product, Int>>() }

    var discountText by remember { mutableStateOf("") }
    var paymentType by remember { mutableStateOf("cash") } // "cash" or "piutang"
    var payAmountText by remember { mutableStateOf("") }
    var customerName by remember { mutableStateOf("") }
    // Set only by the date picker callback, as year-MM-dd with zero padding. Empty means no due
    // date was chosen.
    var dueDate by remember { mutableStateOf("") }
    var alertMessage by remember { mutableStateOf("") }

    // Receipt Dialog State: the saved transaction, read back by its invoice number
    var receiptTransaction by remember { mutableStateOf<Transaction?>(null) }
    // Line items of the receipt transaction; empty when the readback finds nothing.
    var receiptDetails by remember { mutableStateOf(listOf<TransactionDetail>()) }

    val context = LocalContext.current
    // Read on every recomposition, but only the value from first composition reaches the
    // remembered dialog, so the picker first opens on that day.
    val calendar = Calendar.getInstance()
    val datePickerDialog = remember {
        // Calendar months are zero-based, so the callback adds 1: month 2 and day 5 become
        // "-03-05" after the year.
        DatePickerDialog(
            context,
            { _: DatePicker, year: Int, month: Int, dayOfMonth: Int ->
                dueDate = "$year-${(month + 1).toString().padStart(2, '0')}-${dayOfMonth.toString().padStart(2, '0')}"
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    // Reloaded after each sale, so the cart always starts from the current stock.
    fun refreshProducts() {
        productsList = dbHelper.getAllProducts()
    }

    LaunchedEffect(Unit) {
        refreshProducts()
    }

    fun addToCart(product: Product) {
        // Rows are matched by product id, not Product equality. A reloaded Product whose stock
        // differs still adds to the existing row.
        val index = cart.indexOfFirst { it.first.id == product.id }
        // A new Pair is set at the index, which the state list observes. The row then carries the
        // newly passed Product, for example one with fresh stock.
        if (index == -1) cart.add(product to 1) else cart[index] = product to cart[index].second + 1
    }

    // A quantity that reaches 0 removes the row.
    fun changeQty(index: Int, delta: Int) {
        // For example, qty 1 with delta -1 gives 0 and removes the row, while qty 2 with delta -1
        // leaves 1.
        val qty = cart[index].second + delta
        if (qty <= 0) cart.removeAt(index) else cart[index] = cart[index].first to qty
    }

    // Recomputed on every recomposition. For example, two items at 15000 and one at 5000 give
    // 35000.
    val subtotal = cart.sumOf { (product, qty) -> product.sellPrice * qty }
    // Empty or unparseable discount text counts as 0. A subtotal of 35000 with a discount of 5000
    // gives a total of 30000.
    val discount = discountText.toDoubleOrNull() ?: 0.0
    val total = subtotal - discount
    // The trimmed query is matched against the name ignoring case, or against the barcode with
    // case kept. A blank query matches every product.
    val filteredProducts = productsList.filter {
        it.name.contains(searchQuery.trim(), ignoreCase = true) || it.barcode.contains(searchQuery.trim())
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // One message line is shared by barcode lookups, validation and save failures; each
        // success path clears it.
        if (alertMessage.isNotEmpty()) {
            Text(text = alertMessage, color = Color.Red, fontSize = 13.sp)
        }

        // --- Barcode ---
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(
                value = barcodeText,
                onValueChange = { barcodeText = it },
                modifier = Modifier.weight(1f),
                label = { Text("Barcode") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            // The lookup uses the trimmed barcode. On a miss the typed text stays so it can be
            // corrected.
            Button(
                onClick = {
                    val product = dbHelper.getProductByBarcode(barcodeText.trim())
                    if (product == null) {
                        alertMessage = "Produk tidak ditemukan!"
                    } else {
                        addToCart(product)
                        barcodeText = ""
                        alertMessage = ""
                    }
                },
                modifier = Modifier.height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
            ) {
                Text("Tambah")
            }
        }

        // --- Products ---
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Cari nama atau barcode...") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        // The list inside is capped at 240 dp by heightIn. A LazyColumn with unbounded height
        // inside the vertically scrolling Column cannot be measured.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            // Tapping a product adds one of it to the cart.
            LazyColumn(modifier = Modifier.heightIn(max = 240.dp).padding(16.dp)) {
                // Each tap adds one unit through addToCart, so repeated taps raise the quantity of
                // the same row.
                items(filteredProducts) { product ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { addToCart(product) }
                            .padding(vertical = 6.dp)
                    ) {
                        Text(text = product.name, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        Text(
                            text = "${formatRupiah(product.sellPrice)} | Stok: ${product.stock} ${product.unit}",
                            color = Color.Gray,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }

        // --- Cart ---
        SectionCard("Keranjang") {
            if (cart.isEmpty()) {
                Text(text = "Keranjang masih kosong", color = Color.Gray, fontSize = 13.sp)
            }
            // Rows are rebuilt from the cart after each change, so the index each button captures
            // is the row's position at click time.
            cart.forEachIndexed { index, (product, qty) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = product.name, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(text = "${formatRupiah(product.sellPrice)} x $qty", fontSize = 12.sp, color = Color.Gray)
                        Text(text = formatRupiah(product.sellPrice * qty), fontSize = 12.sp)
                    }
                    // Pressing "-" at quantity 1 removes the row.
                    IconButton(onClick = { changeQty(index, -1) }) { Text("-", fontSize = 18.sp) }
                    IconButton(onClick = { changeQty(index, 1) }) { Text("+", fontSize = 18.sp) }
                }
            }
            Divider()
            Text(text = "Subtotal: ${formatRupiah(subtotal)}", fontSize = 13.sp)
            OutlinedTextField(
                value = discountText,
                onValueChange = { discountText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Diskon") },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Text(text = "Total: ${formatRupiah(total)}", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF4F46E5))
        }

        // --- Payment ---
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = paymentType == "cash", onClick = { paymentType = "cash" }, label = { Text("Tunai") })
            FilterChip(selected = paymentType == "piutang", onClick = { paymentType = "piutang" }, label = { Text("Piutang") })
        }
        // The customer and due date fields show only for piutang. Their values stay in state while
        // cash is selected but are sent only when isCredit is true.
        if (paymentType == "piutang") {
            OutlinedTextField(
                value = customerName,
                onValueChange = { customerName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nama Pelanggan") },
                singleLine = true,
                shape = RoundedCornerShape(10.dp)
            )
            // readOnly with a no-op onValueChange, so the text changes only through the date
            // picker.
            OutlinedTextField(
                value = dueDate,
                onValueChange = {},
                readOnly = true,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Jatuh Tempo") },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                trailingIcon = {
                    IconButton(onClick = { datePickerDialog.show() }) {
                        Icon(imageVector = Icons.Default.DateRange, contentDescription = "Pilih Jatuh Tempo", tint = Color(0xFF1E293B))
                    }
                }
            )
        }
        // The same field holds the cash tendered or the credit down payment, depending on
        // paymentType.
        OutlinedTextField(
            value = payAmountText,
            onValueChange = { payAmountText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (paymentType == "cash") "Jumlah Bayar" else "Uang Muka") },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )

        // Checks run before anything is saved: an empty cart, cash below the total, a credit
        // sale without a customer name. An empty down payment counts as 0.
        Button(
            onClick = {
                val payAmount = payAmountText.toDoubleOrNull() ?: 0.0
                if (cart.isEmpty()) {
                    alertMessage = "Keranjang masih kosong!"
                    // return@Button leaves only the click lambda; the screen stays composed and
                    // shows the message.
                    return@Button
                }
                if (paymentType == "cash" && payAmount < total) {
                    // For example, a total of 30000 with 25000 entered is rejected, while 30000 or
                    // more passes.
                    alertMessage = "Jumlah bayar kurang dari total!"
                    return@Button
                }
                if (paymentType == "piutang" && customerName.isBlank()) {
                    alertMessage = "Nama pelanggan harus diisi!"
                    return@Button
                }
                val isCredit = paymentType == "piutang"
                val (success, invoiceNo) = dbHelper.saveTransaction(
                    currentUser.id,
                    cart.toList(),
                    discount,
                    paymentType,
                    if (isCredit) customerName.trim() else null,
                    if (isCredit) dueDate.ifEmpty { null } else null,
                    payAmount
                )
                if (success) {
                    // saveTransaction returns a success flag and the invoice number. firstOrNull
                    // leaves the dialog closed if the readback returns nothing.
                    receiptTransaction = dbHelper.getAllTransactions(invoiceNo).firstOrNull()
                    // Details are loaded only when a transaction was found; otherwise orEmpty
                    // gives an empty list.
                    receiptDetails = receiptTransaction?.let { dbHelper.getTransactionDetails(it.id) }.orEmpty()
                    // Cleared only after the save. saveTransaction was handed cart.toList(), a
                    // separate list, so clearing the state list does not alter what was passed.
                    cart.clear()
                    discountText = ""
                    payAmountText = ""
                    customerName = ""
                    // paymentType is not reset, so the next sale starts with the same payment
                    // choice.
                    dueDate = ""
                    alertMessage = ""
                    // Reloading shows the stock left after the sale in the product list.
                    refreshProducts()
                } else {
                    // On failure the cart and every field are kept, so pressing BAYAR again
                    // retries the same sale.
                    alertMessage = "Gagal menyimpan transaksi!"
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
        ) {
            Text("BAYAR")
        }
    }

    // --- RECEIPT DIALOG ---
    if (receiptTransaction != null) {
        // The !! holds because the enclosing check just read the same state in this composition.
        val trx = receiptTransaction!!
        // Keyed on trx: settings are read once per receipt and not again on recompositions of the
        // same dialog.
        val settings = remember(trx) { dbHelper.getSettings() }
        // Dismissing by tapping outside or pressing back clears receiptTransaction, like TUTUP.
        Dialog(onDismissRequest = { receiptTransaction = null }) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(text = settings.storeName, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1F2937), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                    Text(text = "${settings.storeAddress}\n${settings.storePhone}\n${settings.receiptHeader}", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                    Divider()
                    Text(text = "Invoice: ${trx.invoiceNo}", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(text = "Tanggal: ${trx.createdAt}", fontSize = 12.sp, color = Color.Gray)
                    Divider()
                    receiptDetails.forEach { det ->
                        Text(text = det.productName, fontSize = 12.sp)
                        Text(text = "${det.qty} x ${formatRupiah(det.price)} = ${formatRupiah(det.subtotal)}", fontSize = 12.sp, color = Color.Gray)
                    }
                    Divider()
                    // Subtotal is the stored totalAmount before the discount; Total shows
                    // grandTotal after it.
                    Text(text = "Subtotal: ${formatRupiah(trx.totalAmount)}", fontSize = 12.sp)
                    Text(text = "Diskon: ${formatRupiah(trx.discount)}", fontSize = 12.sp)
                    Text(text = "Total: ${formatRupiah(trx.grandTotal)}", fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF4F46E5))
                    // Any paymentType other than "cash" takes the credit branch.
                    if (trx.paymentType == "cash") {
                        Text(text = "Bayar: ${formatRupiah(trx.pay)}", fontSize = 12.sp)
                        Text(text = "Kembalian: ${formatRupiah(trx.changeAmount)}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    } else {
                        Text(text = "Pelanggan: ${trx.customerName}", fontSize = 12.sp)
                        Text(text = "Uang Muka: ${formatRupiah(trx.pay)}", fontSize = 12.sp)
                        // The remaining debt is computed here: grandTotal 30000 with a 10000 down
                        // payment shows 20000.
                        Text(text = "Sisa Piutang: ${formatRupiah(trx.grandTotal - trx.pay)}", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.Red)
                    }
                    Divider()
                    Text(text = settings.receiptFooter, fontSize = 12.sp, color = Color.Gray, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                    OutlinedButton(onClick = { receiptTransaction = null }, modifier = Modifier.fillMaxWidth()) {
                        Text("TUTUP")
                    }
                }
            }
        }
    }
}
