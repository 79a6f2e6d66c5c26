/*
 * Drives the attendance and settings screens through the Compose test rule and checks each result
 * both on screen and in the database. The tests cover check-in and check-out with a note, store
 * settings that the dashboard reads back, adding, renaming and deleting categories, admin-only
 * user management, and the refusal messages for bad input. Each test logs in and opens a screen
 * through the menu. Button indexes and counts rely on the starting data, such as four categories
 * and the users admin and kasir.
 */
package com.example.barokahstore

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class AbsensiPengaturanTest : AppTestBase() {

    private fun logout() {
        rule.onNodeWithContentDescription("Menu").performClick()
        click("Keluar")
    }

    /**
     * Reads the raw password column, so a test can check that the typed password is not stored as
     * plain text.
     */
    private fun storedPassword(username: String): String =
        db.readableDatabase.rawQuery("SELECT password FROM users WHERE username = ?", arrayOf(username)).use { it.moveToFirst(); it.getString(0) }

    @Test
    fun checkInWithNoteCheckOutAndRecords() {
        // User 1 checks in first, so the attendance list also has an Administrator row for today.
        db.checkInUser(1, null)
        login("kasir")
        open(AppScreen.Absensi)
        seeText("Belum absen masuk hari ini")
        type("Catatan (opsional)", "Shift pagi")
        click("ABSEN MASUK")
        // A record without a check-out shows Pulang: - on its own line, so this text means the
        // check-in was saved.
        seeText("\nPulang: -", substring = true)
        click("ABSEN PULANG")
        rule.onNodeWithText("\nPulang: -", substring = true).assertDoesNotExist()
        // The kasir's record, user id 2, must now hold both the note and a check-out time.
        val today = db.getAttendanceForUserToday(2)!!
        assertNotNull(today.checkOut)
        assertEquals("Shift pagi", today.notes)
        seeText("Catatan: Shift pagi")
        seeText("Kasir Toko - ${today.date}")
        seeText("Administrator - ${today.date}")

        // A second check-in and a second check-out on the same day are both refused.
        click("ABSEN MASUK")
        seeText("Anda sudah absen masuk hari ini!")
        click("ABSEN PULANG")
        seeText("Belum absen masuk atau sudah absen pulang!")
    }

    @Test
    fun storeSettingsSavedAndReadByTheDashboard() {
        login("admin")
        open(AppScreen.Pengaturan)
        type("Nama Toko", "Toko Barokah Jaya")
        type("Batas Stok Menipis", "20")
        click("SIMPAN")
        seeText("Pengaturan toko disimpan")
        val settings = db.getSettings()
        assertEquals("Toko Barokah Jaya", settings.storeName)
        assertEquals(20, settings.lowStockThreshold)
        open(AppScreen.Dashboard)
        // The dashboard reads the threshold just saved; the expected count depends on the starting
        // stock levels.
        seeText("6 produk")
    }

    @Test
    fun categoriesAddRenameDelete() {
        login("kasir")
        open(AppScreen.Pengaturan)
        type("Kategori Baru", "Rokok")
        click("Tambah")
        seeText("Rokok")
        // Sorted by name: Kebutuhan Rumah, Lain-lain, Makanan, Minuman, Rokok
        click("Ubah", 4)
        type("Nama Kategori", "Snack")
        click("Simpan")
        seeText("Snack")
        rule.onNodeWithText("Rokok").assertDoesNotExist()
        // After renaming, Snack still sorts last, so index 4 is the same row.
        click("Hapus", 4)
        rule.onNodeWithText("Snack").assertDoesNotExist()
        assertEquals(4, db.getAllCategories().size)
    }

    @Test
    fun usersAddEditDeleteAsAdminOnly() {
        // Gives Kasir Toko a sale before the admin tries to delete him.
        sell(2, "8991389221151", 1)
        login("admin")
        open(AppScreen.Pengaturan)
        click("Tambah Pengguna")
        type("Username", "rina")
        type("Nama", "Rina")
        type("Password", "rahasia")
        click("Simpan")
        seeText("rina | kasir")
        assertEquals("Rina", db.login("rina", "rahasia")!!.name)
        assertFalse(storedPassword("rina").contains("rahasia"))
        // Categories come first: 4 "Ubah" and 4 "Hapus" before the users admin, kasir, rina.
        click("Ubah", 6)
        type("Password (kosongkan jika tetap)", "baru")
        // Picks the admin role in the edit dialog.
        click("admin")
        click("Simpan")
        seeText("rina | admin")
        assertEquals("admin", db.login("rina", "baru")!!.role)
        assertFalse(storedPassword("rina").contains("baru"))

        // Kasir Toko has a sale: the foreign key keeps him.
        click("Hapus", 5)
        click("YA, HAPUS")
        seeText("Gagal menghapus pengguna!")
        click("Hapus", 6)
        click("YA, HAPUS")
        rule.onNodeWithText("rina | admin").assertDoesNotExist()
        assertNull(db.login("rina", "baru"))

        logout()
        login("kasir")
        open(AppScreen.Pengaturan)
        // A kasir sees no user section and no add button.
        rule.onNodeWithText("Pengguna").assertDoesNotExist()
        rule.onNodeWithText("Tambah Pengguna").assertDoesNotExist()
    }

    @Test
    fun settingsRefusals() {
        login("admin")
        open(AppScreen.Pengaturan)
        // A blank name and a non-integer threshold are both refused, and the stored store name
        // stays unchanged.
        type("Nama Toko", " ")
        click("SIMPAN")
        seeText("Nama toko harus diisi!")
        type("Nama Toko", "Toko Baru")
        type("Batas Stok Menipis", "1.5")
        click("SIMPAN")
        seeText("Batas stok menipis harus berupa angka!")
        assertEquals("Toko Barokah", db.getSettings().storeName)

        type("Kategori Baru", "Makanan")
        click("Tambah")
        seeText("Gagal menambah kategori! Nama kosong atau sudah ada.")
        // Renaming the first category to an existing name is refused, just as adding a duplicate
        // is.
        click("Ubah", 0)
        type("Nama Kategori", "Minuman")
        click("Simpan")
        seeText("Gagal mengubah kategori! Nama kosong atau sudah ada.")

        click("Tambah Pengguna")
        type("Username", "kasir")
        type("Nama", "Kasir Dua")
        click("Simpan")
        // A missing password is refused before the duplicate username is checked.
        seeText("Username, nama dan password harus diisi!")
        type("Password", "x")
        click("Simpan")
        seeText("Gagal menyimpan pengguna! Username sudah digunakan.")
        assertFalse(db.getAllUsers().any { it.name == "Kasir Dua" })
    }
}
