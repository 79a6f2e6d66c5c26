/*
 * Tests the Stok screen as admin: adding, editing and deleting a product, importing products from
 * CSV, saving the CSV template, and the checks in the product dialog. File pickers are answered
 * with temporary files, and the seeded catalogue holds 10 products.
 */
package com.example.barokahstore

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.example.barokahstore.data.CsvHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StokScreenTest : AppTestBase() {

    private fun fillProduct(vararg fields: Pair<String, String>) = fields.forEach { (label, value) -> type(label, value) }

    @Test
    fun addEditDeleteProduct() {
        login("admin")
        open(AppScreen.Stok)
        click("Tambah")
        // No unit is typed, so the saved product gets Pcs.
        fillProduct("Barcode" to "111", "Nama" to "Kopi Kapal Api", "Harga Beli" to "1000", "Harga Jual" to "1500", "Stok" to "3")
        click("Minuman")
        click("Simpan")
        rule.onNode(hasSetTextAction() and hasText("Cari nama atau barcode...")).performTextReplacement("kopi")
        seeText("111 | Minuman")
        seeText("Stok: 3 unit")
        assertEquals("Pcs", db.getProductByBarcode("111")!!.unit)

        click("Edit")
        fillProduct("Nama" to "Kopi Kapal Api Mix", "Stok" to "30")
        // Tanpa Kategori clears the category to null.
        click("Tanpa Kategori")
        click("Simpan")
        seeText("Kopi Kapal Api Mix")
        val edited = db.getProductByBarcode("111")!!
        assertEquals(30, edited.stock)
        assertNull(edited.categoryId)

        click("Hapus")
        click("YA, HAPUS")
        // The search for kopi still stands, so the list is empty after deletion.
        seeText("Produk tidak ditemukan")
        assertNull(db.getProductByBarcode("111"))
    }

    @Test
    fun csvImportInsertsUpdatesAndCreatesCategory() {
        val csv = File.createTempFile("produk", ".csv").apply {
            // The blank line and 503's short row are skipped, so 501, 502 and the existing Aqua
            // make 3 imports; 502 has no category column.
            writeText(
                "barcode,name,buyPrice,sellPrice,stock,unit,categoryName\n" +
                    "501,Kecap Bango,8000,9500,20,Botol,Bumbu Dapur\n" +
                    "\n" +
                    "502,Korek Api,500,1000,50,Pcs\n" +
                    "8991389221151,Aqua Gelas 220ml,500,1000,999,Pcs,minuman\n" +
                    "503,Baris Pendek\n"
            )
        }
        login("admin")
        open(AppScreen.Stok)
        click("Import CSV")
        answerPicker(csv)
        seeText("3 produk berhasil diimpor")
        val category = db.getAllCategories().single { it.name == "Bumbu Dapur" }
        assertEquals(category.id, db.getProductByBarcode("501")!!.categoryId)
        assertNull(db.getProductByBarcode("502")!!.categoryId)
        assertEquals(999, db.getProductByBarcode("8991389221151")!!.stock)
        // The lowercase minuman matches the existing category with id 2 instead of creating a new
        // one.
        assertEquals(2, db.getProductByBarcode("8991389221151")!!.categoryId)
        assertNull(db.getProductByBarcode("503"))
        // 10 seeded products plus 501 and 502; the Aqua row is updated in place.
        assertEquals(12, db.getAllProducts().size)
    }

    @Test
    fun templateIsSavedToThePickedFile() {
        val file = File.createTempFile("template", ".csv")
        login("admin")
        open(AppScreen.Stok)
        click("Template CSV")
        answerPicker(file)
        seeText("Template CSV disimpan")
        // The picked file holds exactly the generated template.
        assertEquals(CsvHelper.generateCsvTemplate(), file.readText())
    }

    @Test
    fun productDialogRefusals() {
        login("admin")
        open(AppScreen.Stok)
        click("Tambah")
        click("Simpan")
        seeText("Barcode dan nama harus diisi!")
        fillProduct("Barcode" to "8991389221151", "Nama" to "Aqua Lagi", "Harga Beli" to "abc", "Harga Jual" to "1000", "Stok" to "1")
        click("Simpan")
        // abc as the buy price fails the number check before any save.
        seeText("Harga dan stok harus berupa angka!")
        type("Harga Beli", "500")
        click("Simpan")
        // The barcode already belongs to Aqua, so the save fails, the dialog stays open and the
        // count stays 10.
        seeText("Gagal menyimpan produk!")
        rule.onNodeWithText("Aqua Lagi").assertExists()
        assertEquals(10, db.getAllProducts().size)
    }
}
