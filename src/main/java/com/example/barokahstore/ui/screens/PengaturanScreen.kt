/*
 * Edits store settings, categories and, for admins, user accounts, with all values held in
 * remembered state on this screen. A LaunchedEffect loads settings and both lists once. Each write
 * calls dbHelper and then re-reads the lists, so the rows shown follow the database rather than
 * local edits. Three dialogs are drawn after the main column and opened by state: a non-null
 * categoryToRename for renaming, showUserDialog with editingUser for adding or editing users, and
 * a non-null userToDelete for deleting. Failed writes become red messages, and some database
 * errors are caught with runCatching and treated as failure.
 */
package com.example.barokahstore.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.barokahstore.data.Category
import com.example.barokahstore.data.DatabaseHelper
import com.example.barokahstore.data.User

/**
 * Of currentUser, only the role is read here.
 */
@Composable
fun PengaturanScreen(dbHelper: DatabaseHelper, currentUser: User) {
    // Only the exact role "admin" may manage users, as HistoryScreen keeps delete to admins.
    val isAdmin = currentUser.role == "admin"

    // Store settings, read by the Kasir receipt and the Dashboard's low-stock threshold
    var storeName by remember { mutableStateOf("") }
    // All store fields are plain strings filled from the database by refreshSettings.
    var storeAddress by remember { mutableStateOf("") }
    var storePhone by remember { mutableStateOf("") }
    var receiptHeader by remember { mutableStateOf("") }
    var receiptFooter by remember { mutableStateOf("") }
    // The threshold is kept as text so half-typed input such as "" or "1a" can sit in the field;
    // it is parsed only on save.
    var thresholdText by remember { mutableStateOf("") }
    var storeMessage by remember { mutableStateOf("") }
    // This flag picks green or red for storeMessage and is set false before each validation, so an
    // old success cannot colour a new error green.
    var storeSaved by remember { mutableStateOf(false) }

    // Categories
    var categories by remember { mutableStateOf(listOf<Category>()) }
    var newCategoryName by remember { mutableStateOf("") }
    var categoryMessage by remember { mutableStateOf("") }
    // A non-null value opens the rename dialog, and renameText is its editable copy of the name.
    var categoryToRename by remember { mutableStateOf<Category?>(null) }
    var renameText by remember { mutableStateOf("") }

    // Users; editingUser is null when adding
    var users by remember { mutableStateOf(listOf<User>()) }
    // This shows in the user section, set only when a delete fails.
    var userMessage by remember { mutableStateOf("") }
    var showUserDialog by remember { mutableStateOf(false) }
    var editingUser by remember { mutableStateOf<User?>(null) }
    // These four fields back the user dialog. They are filled from the chosen user on edit and
    // reset on add.
    var usernameText by remember { mutableStateOf("") }
    var nameText by remember { mutableStateOf("") }
    var passwordText by remember { mutableStateOf("") }
    var roleText by remember { mutableStateOf("kasir") }
    // This error belongs inside the user dialog and is cleared each time the dialog opens.
    var userAlertMessage by remember { mutableStateOf("") }
    // A non-null value opens the delete confirmation, and the dialog reads the name from it.
    var userToDelete by remember { mutableStateOf<User?>(null) }

    // This overwrites all six store fields with stored values and discards unsaved edits, which is
    // why only the startup effect calls it.
    fun refreshSettings() {
        val settings = dbHelper.getSettings()
        storeName = settings.storeName
        storeAddress = settings.storeAddress
        storePhone = settings.storePhone
        receiptHeader = settings.receiptHeader
        receiptFooter = settings.receiptFooter
        // The number becomes text for the field and is parsed back with toIntOrNull on save.
        thresholdText = settings.lowStockThreshold.toString()
    }

    // Reloads only the lists, so store fields being edited are kept.
    fun refreshLists() {
        // Both lists are replaced wholesale, so deleted or renamed rows show the stored state.
        categories = dbHelper.getAllCategories()
        users = dbHelper.getAllUsers()
    }

    // The Unit key makes this run once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        refreshSettings()
        refreshLists()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // --- Store ---
        SectionCard("Toko") {
            if (storeMessage.isNotEmpty()) {
                // Green is used only after updateSettings returned true; validation and write
                // failures show in red.
                Text(text = storeMessage, color = if (storeSaved) Color(0xFF059669) else Color.Red, fontSize = 13.sp)
            }
            // The list is rebuilt on every recomposition from current state. Each Triple holds a
            // label, the current value and a setter, so one loop draws all six fields.
            val fields = listOf(
                Triple("Nama Toko", storeName) { v: String -> storeName = v },
                Triple("Alamat", storeAddress) { v: String -> storeAddress = v },
                Triple("Telepon", storePhone) { v: String -> storePhone = v },
                Triple("Header Struk", receiptHeader) { v: String -> receiptHeader = v },
                Triple("Footer Struk", receiptFooter) { v: String -> receiptFooter = v },
                Triple("Batas Stok Menipis", thresholdText) { v: String -> thresholdText = v }
            )
            // The label string also chooses the numeric keyboard, so renaming "Batas Stok Menipis"
            // drops that keyboard unless the check below changes too.
            fields.forEach { (label, value, onChange) ->
                OutlinedTextField(
                    value = value,
                    onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(label) },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    keyboardOptions = if (label == "Batas Stok Menipis") KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default
                )
            }
            // A blank store name or a threshold that is not a whole number saves nothing.
            Button(
                onClick = {
                    val threshold = thresholdText.trim().toIntOrNull()
                    storeSaved = false
                    if (storeName.isBlank()) {
                        // Validation stops at the first failure, so a blank name hides a bad
                        // threshold until the name is filled.
                        storeMessage = "Nama toko harus diisi!"
                        return@Button
                    }
                    if (threshold == null) {
                        // The threshold is trimmed before parsing, so "12 " becomes 12 while "" or
                        // "abc" become null and land here. The text fields are trimmed only for
                        // the write, and the state keeps what was typed.
                        storeMessage = "Batas stok menipis harus berupa angka!"
                        return@Button
                    }
                    storeSaved = dbHelper.updateSettings(storeName.trim(), storeAddress.trim(), storePhone.trim(), receiptHeader.trim(), receiptFooter.trim(), threshold)
                    storeMessage = if (storeSaved) "Pengaturan toko disimpan" else "Gagal menyimpan pengaturan!"
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
            ) {
                // A press re-validates and writes all six fields together; nothing is saved while
                // typing.
                Text("SIMPAN")
            }
        }

        // --- Categories ---
        SectionCard("Kategori") {
            // Add and rename failures share this message, and a later success clears it.
            if (categoryMessage.isNotEmpty()) {
                Text(text = categoryMessage, color = Color.Red, fontSize = 13.sp)
            }
            categories.forEach { category ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = category.name, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // Opening the rename dialog seeds it with the current name so it can be edited
                    // instead of retyped.
                    TextButton(onClick = {
                        categoryToRename = category
                        renameText = category.name
                    }) {
                        Text("Ubah")
                    }
                    // The return value of deleteCategory is not read; the list is re-read
                    // afterwards, so the rows match the database either way.
                    TextButton(onClick = {
                        dbHelper.deleteCategory(category.id)
                        refreshLists()
                    }) {
                        Text("Hapus")
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = newCategoryName,
                    onValueChange = { newCategoryName = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Kategori Baru") },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp)
                )
                // isNotBlank is checked first, so a blank name never reaches insertCategory. On
                // success the input and the message are both cleared.
                Button(
                    onClick = {
                        // insertCategory is false for a name already there.
                        if (newCategoryName.isNotBlank() && dbHelper.insertCategory(newCategoryName.trim())) {
                            newCategoryName = ""
                            categoryMessage = ""
                            refreshLists()
                        } else {
                            // This one message covers both a blank name and a false result from
                            // insertCategory.
                            categoryMessage = "Gagal menambah kategori! Nama kosong atau sudah ada."
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
                ) {
                    Text("Tambah")
                }
            }
        }

        // --- Users (admin only) ---
        if (isAdmin) {
            // The section is composed only for admins. The user dialogs have no role check of
            // their own, but only buttons in this section open them.
            SectionCard("Pengguna") {
                if (userMessage.isNotEmpty()) {
                    Text(text = userMessage, color = Color.Red, fontSize = 13.sp)
                }
                users.forEach { user ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = user.name, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(text = "${user.username} | ${user.role}", fontSize = 12.sp, color = Color.Gray)
                        }
                        // The password starts blank on edit, which the save logic reads as keeping
                        // the existing one.
                        TextButton(onClick = {
                            editingUser = user
                            usernameText = user.username
                            nameText = user.name
                            passwordText = ""
                            roleText = user.role
                            userAlertMessage = ""
                            showUserDialog = true
                        }) {
                            Text("Ubah")
                        }
                        // This only marks the user; deletion happens in the confirmation dialog's
                        // confirm button.
                        TextButton(onClick = { userToDelete = user }) {
                            Text("Hapus")
                        }
                    }
                }
                // Clearing editingUser is what switches the shared dialog into add mode and makes
                // a password required.
                Button(
                    onClick = {
                        editingUser = null
                        usernameText = ""
                        nameText = ""
                        passwordText = ""
                        roleText = "kasir"
                        userAlertMessage = ""
                        showUserDialog = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
                ) {
                    Text("Tambah Pengguna")
                }
            }
        }
    }

    // --- RENAME CATEGORY DIALOG ---
    if (categoryToRename != null) {
        // renamed is false for a blank name, a false result or an exception from updateCategory.
        // In every case the dialog closes and the list is re-read. The !! relies on
        // categoryToRename being non-null whenever this dialog is composed.
        AlertDialog(
            onDismissRequest = { categoryToRename = null },
            title = { Text("Ubah Kategori") },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it },
                    label = { Text("Nama Kategori") },
                    singleLine = true
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        // A name another category has already breaks the UNIQUE constraint.
                        val renamed = renameText.isNotBlank() &&
                            runCatching { dbHelper.updateCategory(categoryToRename!!.id, renameText.trim()) }.getOrDefault(false)
                        categoryMessage = if (renamed) "" else "Gagal mengubah kategori! Nama kosong atau sudah ada."
                        categoryToRename = null
                        refreshLists()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
                ) {
                    Text("Simpan")
                }
            },
            dismissButton = {
                TextButton(onClick = { categoryToRename = null }) {
                    // Cancel only closes the dialog; renameText is overwritten the next time a
                    // rename opens.
                    Text("BATAL")
                }
            }
        )
    }

    // --- USER DIALOG (add and edit) ---
    if (showUserDialog) {
        // Dismissing by tapping outside or pressing back keeps the form state, which the add and
        // edit buttons reset before opening.
        Dialog(onDismissRequest = { showUserDialog = false }) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // The column scrolls so all fields and buttons stay reachable on short screens or
                // with the keyboard open.
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // editingUser alone decides between add and edit, both for this title and for
                    // which database call runs.
                    Text(
                        text = if (editingUser == null) "Tambah Pengguna" else "Ubah Pengguna",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF1F2937),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                    if (userAlertMessage.isNotEmpty()) {
                        Text(text = userAlertMessage, color = Color.Red, fontSize = 13.sp)
                    }
                    OutlinedTextField(
                        value = usernameText,
                        onValueChange = { usernameText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Username") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp)
                    )
                    OutlinedTextField(
                        value = nameText,
                        onValueChange = { nameText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nama") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp)
                    )
                    // In edit mode the label says that a blank password keeps the old one,
                    // matching the ifBlank below.
                    OutlinedTextField(
                        value = passwordText,
                        onValueChange = { passwordText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(if (editingUser == null) "Password" else "Password (kosongkan jika tetap)") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        visualTransformation = PasswordVisualTransformation()
                    )
                    // Only "admin" and "kasir" can be chosen, and exactly one chip is selected
                    // because roleText holds a single string.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf("admin", "kasir").forEach { role ->
                            FilterChip(selected = roleText == role, onClick = { roleText = role }, label = { Text(role) })
                        }
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Cancel closes without clearing the fields; the opening buttons reset
                        // them next time.
                        OutlinedButton(onClick = { showUserDialog = false }, modifier = Modifier.weight(1f)) {
                            Text("Batal")
                        }
                        // A new user needs a password; an edit with a blank one keeps the old
                        // password. A username already taken fails the write.
                        Button(
                            onClick = {
                                val user = editingUser
                                if (usernameText.isBlank() || nameText.isBlank() || (user == null && passwordText.isBlank())) {
                                    // A blank password is rejected only when adding (user ==
                                    // null); an edit may leave it blank.
                                    userAlertMessage = "Username, nama dan password harus diisi!"
                                    return@Button
                                }
                                val success = if (user == null) {
                                    // The password goes in untrimmed, while the username and name
                                    // are trimmed. insertUser's boolean result is used directly.
                                    dbHelper.insertUser(usernameText.trim(), passwordText, nameText.trim(), roleText)
                                } else {
                                    // Wrapping the update means a thrown database error also
                                    // counts as failure, so it shows the message instead of
                                    // escaping the click.
                                    runCatching {
                                        // ifBlank turns "" or spaces into null, which is passed as
                                        // the password to mean no change.
                                        dbHelper.updateUser(user.id, usernameText.trim(), nameText.trim(), roleText, passwordText.ifBlank { null })
                                    }.getOrDefault(false)
                                }
                                if (success) {
                                    // The list is re-read before the dialog closes, so the row
                                    // shows the saved values.
                                    refreshLists()
                                    showUserDialog = false
                                } else {
                                    // Every failure shows this text, whatever the database reason
                                    // was.
                                    userAlertMessage = "Gagal menyimpan pengguna! Username sudah digunakan."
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

    // --- DELETE USER DIALOG ---
    if (userToDelete != null) {
        // After the confirm press, a thrown error or a false result sets userMessage, while
        // success clears it. The dialog then closes and the list is re-read. The !! reads rely on
        // userToDelete being non-null while this dialog is composed.
        AlertDialog(
            onDismissRequest = { userToDelete = null },
            title = { Text("Hapus Pengguna?") },
            text = { Text("Apakah Anda yakin ingin menghapus pengguna '${userToDelete!!.name}'?") },
            confirmButton = {
                Button(
                    onClick = {
                        // A user with transactions is kept by the foreign key, which throws.
                        val deleted = runCatching { dbHelper.deleteUser(userToDelete!!.id) }.getOrDefault(false)
                        userMessage = if (deleted) "" else "Gagal menghapus pengguna!"
                        userToDelete = null
                        refreshLists()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) {
                    // The red colour marks this as the destructive choice.
                    Text("YA, HAPUS")
                }
            },
            dismissButton = {
                TextButton(onClick = { userToDelete = null }) {
                    // Cancel only clears userToDelete, leaving the list and userMessage unchanged.
                    Text("BATAL")
                }
            }
        )
    }
}
