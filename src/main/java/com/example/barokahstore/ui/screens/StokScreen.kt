/*
 * Lists the store's products with a search filter and manages them: one dialog adds or edits a
 * product, another confirms a delete, and two file launchers import products from a CSV file or
 * save a blank CSV template. All screen state lives in remembered Compose state. refreshProducts
 * reloads products, categories and the low-stock threshold from the DatabaseHelper; it runs once
 * on entry and again after each import, save or delete. openProductDialog fills the text fields
 * before the dialog shows, and the save button parses and checks them before writing.
 */
package com.example.barokahstore.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.barokahstore.data.Category
import com.example.barokahstore.data.CsvHelper
import com.example.barokahstore.data.DatabaseHelper
import com.example.barokahstore.data.ParsedProduct
import com.example.barokahstore.data.Product
import com.example.barokahstore.data.User

@Composable
fun StokScreen(dbHelper: DatabaseHelper, currentUser: User) {
    // Holds every product from the database; the list drawn below is filteredProducts, derived
    // from this and searchQuery on each recomposition.
    var productsList by remember { mutableStateOf(listOf<Product>()) }
    var categories by remember { mutableStateOf(listOf<Category>()) }
    // Starts at 10 and is replaced by the stored setting when refreshProducts first runs.
    var lowStockThreshold by remember { mutableStateOf(10) }
    var searchQuery by remember { mutableStateOf("") }
    // Outcome of the last import or template save
    var infoMessage by remember { mutableStateOf("") }

    // Product Dialog State; editingProduct is null when adding
    var showProductDialog by remember { mutableStateOf(false) }
    // The form fields below all hold text, so partial input such as an empty price can be typed;
    // they are parsed only when Simpan is pressed.
    var editingProduct by remember { mutableStateOf<Product?>(null) }
    var barcodeText by remember { mutableStateOf("") }
    var nameText by remember { mutableStateOf("") }
    var buyPriceText by remember { mutableStateOf("") }
    var sellPriceText by remember { mutableStateOf("") }
    var stockText by remember { mutableStateOf("") }
    var unitText by remember { mutableStateOf("") }
    // Null selects the Tanpa Kategori chip and saves the product with no category.
    var categoryId by remember { mutableStateOf<Int?>(null) }
    // Validation or save error shown inside the dialog; openProductDialog clears it each time the
    // dialog opens.
    var alertMessage by remember { mutableStateOf("") }

    // Non-null opens the delete confirmation for that product; null closes it.
    var productToDelete by remember { mutableStateOf<Product?>(null) }

    // The launchers need it for the content resolver that opens the picked or created file.
    val context = LocalContext.current

    // Reloads all three values together, so the list, the category chips and the red low-stock
    // marking stay in step with the database.
    fun refreshProducts() {
        productsList = dbHelper.getAllProducts()
        categories = dbHelper.getAllCategories()
        lowStockThreshold = dbHelper.getSettings().lowStockThreshold
    }

    // The Unit key makes the first load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        refreshProducts()
    }

    // Pass null to add: every field is blanked except the unit, which defaults to Pcs. Pass a
    // product to edit: its values fill the fields.
    fun openProductDialog(product: Product?) {
        editingProduct = product
        barcodeText = product?.barcode ?: ""
        nameText = product?.name ?: ""
        // toLong drops any fraction, so a buy price of 12500.0 shows as 12500, not 12500.0.
        buyPriceText = product?.buyPrice?.toLong()?.toString() ?: ""
        sellPriceText = product?.sellPrice?.toLong()?.toString() ?: ""
        stockText = product?.stock?.toString() ?: ""
        unitText = product?.unit ?: "Pcs"
        categoryId = product?.categoryId
        alertMessage = ""
        showProductDialog = true
    }

    // A row's category is matched by name ignoring case and created when missing. A barcode that
    // already exists updates that product; any other row is inserted.
    fun importProducts(rows: List<ParsedProduct>): Int {
        // Counts only rows whose insert or update reported success, so the message can show fewer
        // products than the rows read.
        var imported = 0
        for (row in rows) {
            // A row with no category name gets a null category id.
            val rowCategoryId = row.categoryName?.let { name ->
                val match = { dbHelper.getAllCategories().find { it.name.equals(name, ignoreCase = true) }?.id }
                // match rereads the category list each time it runs, so after a successful insert
                // the second call finds the new id; for example, a row naming minuman reuses an
                // existing Minuman. If the insert fails, the row is saved without a category.
                match() ?: if (dbHelper.insertCategory(name)) match() else null
            }
            // The barcode is the key: an existing product keeps its id and takes the row's values
            // for every other field.
            val existing = dbHelper.getProductByBarcode(row.barcode)
            val saved = if (existing != null) {
                dbHelper.updateProduct(existing.id, row.barcode, row.name, row.buyPrice, row.sellPrice, row.stock, row.unit, rowCategoryId)
            } else {
                dbHelper.insertProduct(row.barcode, row.name, row.buyPrice, row.sellPrice, row.stock, row.unit, rowCategoryId)
            }
            if (saved) imported++
        }
        return imported
    }

    // GetContent returns the Uri of the picked file, or null when the picker is cancelled, in
    // which case nothing changes.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A file that cannot be opened gives a null stream and so an empty row list, which is
            // handled like a file with no valid rows.
            val rows = context.contentResolver.openInputStream(uri)?.let { CsvHelper.parseCsv(it) }.orEmpty()
            infoMessage = if (rows.isEmpty()) {
                "File CSV tidak berisi data produk yang valid"
            } else {
                "${importProducts(rows)} produk berhasil diimpor"
            }
            // Refreshes even when nothing was saved, so categories created during the import also
            // appear in the dialog's chips.
            refreshProducts()
        }
    }

    // CreateDocument lets the user choose where to save; the name passed to launch is only the
    // suggested file name.
    val templateLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) {
            // use closes the stream after writing; toByteArray encodes the template as UTF-8.
            context.contentResolver.openOutputStream(uri)?.use { it.write(CsvHelper.generateCsvTemplate().toByteArray()) }
            infoMessage = "Template CSV disimpan"
        }
    }

    // A blank query matches every product, since every string contains the empty string. The name
    // match ignores case and the barcode match does not; for example, ' indomie ' trims to
    // 'indomie' and still finds 'Indomie Goreng'.
    val filteredProducts = productsList.filter {
        it.name.contains(searchQuery.trim(), ignoreCase = true) || it.barcode.contains(searchQuery.trim())
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Cari nama atau barcode...") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )

        // FlowRow moves buttons onto a new line when all three do not fit the width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { openProductDialog(null) },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
            ) {
                Text("Tambah")
            }
            OutlinedButton(onClick = { importLauncher.launch("*/*") }) {
                Text("Import CSV")
            }
            // Only the suggested name for the new document; the user can change it in the picker.
            OutlinedButton(onClick = { templateLauncher.launch("template_produk.csv") }) {
                Text("Template CSV")
            }
        }

        // The message stays until the next import or template save replaces it.
        if (infoMessage.isNotEmpty()) {
            Text(text = infoMessage, color = Color(0xFF059669), fontSize = 13.sp)
        }

        // weight(1f) gives the card the height left under the search field, buttons and message,
        // so the list scrolls inside it.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            // The same text shows when the store has no products and when the search matches none.
            if (filteredProducts.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = "Produk tidak ditemukan", color = Color.Gray, fontSize = 14.sp)
                }
            } else {
                LazyColumn(modifier = Modifier.padding(16.dp)) {
                    items(filteredProducts) { product ->
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                            Text(text = product.name, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            // A product without a category name shows Tanpa Kategori.
                            Text(text = "${product.barcode} | ${product.categoryName ?: "Tanpa Kategori"}", color = Color.Gray, fontSize = 12.sp)
                            Text(text = formatRupiah(product.sellPrice), fontSize = 13.sp)
                            // At or below the store's low-stock threshold the stock shows in red.
                            Text(
                                text = "Stok: ${product.stock} unit",
                                color = if (product.stock <= lowStockThreshold) Color.Red else Color.Gray,
                                fontSize = 12.sp
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                TextButton(onClick = { openProductDialog(product) }) {
                                    Text("Edit")
                                }
                                // Only marks the product; the delete happens in the confirmation
                                // dialog below.
                                TextButton(onClick = { productToDelete = product }) {
                                    Text("Hapus")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // --- PRODUCT DIALOG (add and edit) ---
    if (showProductDialog) {
        // Dismissing by tapping outside only hides the dialog; the typed values stay in state
        // until openProductDialog overwrites them.
        Dialog(onDismissRequest = { showProductDialog = false }) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // A LazyColumn lets the form scroll when it is taller than the screen.
                LazyColumn(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    item {
                        Text(
                            text = if (editingProduct == null) "Tambah Produk" else "Edit Produk",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF1F2937),
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center
                        )
                    }
                    if (alertMessage.isNotEmpty()) {
                        item { Text(text = alertMessage, color = Color.Red, fontSize = 13.sp) }
                    }
                    // Rebuilt on each recomposition with the current texts; each Triple holds the
                    // label, the value shown and the setter that writes back to state.
                    val fields = listOf(
                        Triple("Barcode", barcodeText) { v: String -> barcodeText = v },
                        Triple("Nama", nameText) { v: String -> nameText = v },
                        Triple("Harga Beli", buyPriceText) { v: String -> buyPriceText = v },
                        Triple("Harga Jual", sellPriceText) { v: String -> sellPriceText = v },
                        Triple("Stok", stockText) { v: String -> stockText = v },
                        Triple("Satuan", unitText) { v: String -> unitText = v }
                    )
                    // The numeric keyboard is chosen by label text, so renaming Harga Beli, Harga
                    // Jual or Stok changes which fields get it.
                    items(fields) { (label, value, onChange) ->
                        OutlinedTextField(
                            value = value,
                            onValueChange = onChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(label) },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            keyboardOptions = if (label.startsWith("Harga") || label == "Stok") KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default
                        )
                    }
                    item {
                        Text(text = "Kategori", fontSize = 13.sp, color = Color.DarkGray)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A chip is marked selected when its id equals categoryId; null marks
                            // this one.
                            FilterChip(selected = categoryId == null, onClick = { categoryId = null }, label = { Text("Tanpa Kategori") })
                            categories.forEach { category ->
                                FilterChip(selected = categoryId == category.id, onClick = { categoryId = category.id }, label = { Text(category.name) })
                            }
                        }
                    }
                    item {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Closes without saving; the fields keep their text until the dialog
                            // is opened again.
                            OutlinedButton(onClick = { showProductDialog = false }, modifier = Modifier.weight(1f)) {
                                Text("Batal")
                            }
                            // Barcode and name are required, prices and stock must be numbers. A
                            // failed write (e.g. a barcode already used) keeps the dialog open.
                            Button(
                                onClick = {
                                    val buyPrice = buyPriceText.trim().toDoubleOrNull()
                                    val sellPrice = sellPriceText.trim().toDoubleOrNull()
                                    val stock = stockText.trim().toIntOrNull()
                                    if (barcodeText.isBlank() || nameText.isBlank()) {
                                        // The blank barcode or name check runs first, so when both
                                        // checks fail only this message shows.
                                        alertMessage = "Barcode dan nama harus diisi!"
                                        return@Button
                                    }
                                    if (buyPrice == null || sellPrice == null || stock == null) {
                                        // Prices accept decimals such as 1500.5, but stock must be
                                        // a whole number, so 2.5 is refused.
                                        alertMessage = "Harga dan stok harus berupa angka!"
                                        return@Button
                                    }
                                    val unit = unitText.trim().ifEmpty { "Pcs" }
                                    val product = editingProduct
                                    val success = if (product == null) {
                                        // Adding writes the trimmed barcode and name; a blank unit
                                        // has already fallen back to Pcs.
                                        dbHelper.insertProduct(barcodeText.trim(), nameText.trim(), buyPrice, sellPrice, stock, unit, categoryId)
                                    } else {
                                        // An exception thrown by the update becomes false, which
                                        // shows the failure message instead of ending the app.
                                        runCatching {
                                            dbHelper.updateProduct(product.id, barcodeText.trim(), nameText.trim(), buyPrice, sellPrice, stock, unit, categoryId)
                                        }.getOrDefault(false)
                                    }
                                    if (success) {
                                        // Reloads before closing, so the list shows the saved
                                        // values at once.
                                        refreshProducts()
                                        showProductDialog = false
                                    } else {
                                        alertMessage = "Gagal menyimpan produk!"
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

    // --- DELETE CONFIRMATION DIALOG ---
    if (productToDelete != null) {
        // Shown while productToDelete is set; both !! reads hold because the confirm button clears
        // it only after calling deleteProduct.
        AlertDialog(
            onDismissRequest = { productToDelete = null },
            title = { Text("Hapus Produk?") },
            text = { Text("Apakah Anda yakin ingin menghapus produk '${productToDelete!!.name}'?") },
            confirmButton = {
                Button(
                    onClick = {
                        dbHelper.deleteProduct(productToDelete!!.id)
                        productToDelete = null
                        refreshProducts()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) {
                    Text("YA, HAPUS")
                }
            },
            dismissButton = {
                TextButton(onClick = { productToDelete = null }) {
                    Text("BATAL")
                }
            }
        )
    }
}
