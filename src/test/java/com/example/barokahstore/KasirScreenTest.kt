/*
 * Runs sales through the Kasir screen as the kasir user: building the cart by barcode and by
 * search, paying in cash or on credit, and the messages that refuse a sale. Each test then reads
 * the saved transaction, receivable and stock back from the database.
 */
package com.example.barokahstore

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KasirScreenTest : AppTestBase() {

    private fun search(query: String) =
        rule.onNode(hasSetTextAction() and hasText("Cari nama atau barcode...")).performTextReplacement(query)

    @Test
    fun cashSaleWithBarcodeAndDiscountShowsReceipt() {
        login("kasir")
        open(AppScreen.Kasir)
        type("Barcode", "8991389221151")
        click("Tambah")
        search("indomie goreng")
        click("Indomie Goreng Spesial")
        // Aqua was added first, so index 0 is its row and index 1 is Indomie's; the net result is
        // Aqua 1 and Indomie 2.
        click("+", 1)
        click("+", 0)
        click("-", 0)
        seeText("Rp 1.000 x 1")
        seeText("Rp 3.100 x 2")
        type("Diskon", "200")
        // 1.000 + 2 × 3.100 − 200 = 7.000, so paying 10.000 leaves 3.000 change.
        seeText("Total: Rp 7.000")
        type("Jumlah Bayar", "10000")
        click("BAYAR")

        seeText("Toko Barokah")
        seeText("Terima Kasih Telah Berbelanja", substring = true)
        seeText("Total: Rp 7.000")
        seeText("Kembalian: Rp 3.000")
        seeText("Barang yang sudah dibeli tidak dapat ditukar/dikembalikan.")
        val sale = db.getAllTransactions().single()
        assertEquals(2, sale.userId)
        assertEquals(7000.0, sale.grandTotal, 0.0)
        assertEquals(118, db.getProductByBarcode("8992741901115")!!.stock)
        assertEquals(239, db.getProductByBarcode("8991389221151")!!.stock)
    }

    @Test
    fun creditSaleWithDownPaymentReachesPiutangAndHistory() {
        login("kasir")
        open(AppScreen.Kasir)
        // Scanning the same barcode twice makes quantity 2 at 4.500, so 9.000 less the 2.000 down
        // payment leaves 7.000.
        repeat(2) {
            type("Barcode", "8991038100111")
            click("Tambah")
        }
        click("Piutang")
        type("Nama Pelanggan", "Budi")
        type("Uang Muka", "2000")
        click("BAYAR")
        seeText("Sisa Piutang: Rp 7.000")
        click("TUTUP")

        val receivable = db.getAllReceivables().single()
        assertEquals("partial", receivable.status)
        assertEquals(7000.0, receivable.totalAmount - receivable.paidAmount, 0.0)
        assertEquals(43, db.getProductByBarcode("8991038100111")!!.stock)
        open(AppScreen.Piutang)
        seeText("Budi")
        seeText("Sisa: Rp 7.000")
        open(AppScreen.History)
        seeText("Invoice: ${receivable.invoiceNo}")
    }

    @Test
    fun eachSaleDeductsFromTheStockSavedBeforeIt() {
        val teh = db.getProductByBarcode("8991038100111")!!
        // Two lines of the same product in one sale take 45 − 1 − 2, and the next sale takes 1
        // more, leaving 41.
        db.saveTransaction(2, listOf(teh to 1, teh to 2), 0.0, "cash", null, null, 20000.0)
        db.saveTransaction(2, listOf(teh to 1), 0.0, "cash", null, null, 5000.0)
        assertEquals(41, db.getProductByBarcode("8991038100111")!!.stock)
    }

    @Test
    fun refusalsSaveNothing() {
        login("kasir")
        open(AppScreen.Kasir)
        // Paying with an empty cart is refused first.
        click("BAYAR")
        seeText("Keranjang masih kosong!")
        type("Barcode", "0000")
        click("Tambah")
        seeText("Produk tidak ditemukan!")
        search("Beras")
        click("Beras Ramos 5kg")
        // 71.499 is below the price of one Beras Ramos 5kg.
        type("Jumlah Bayar", "71499")
        click("BAYAR")
        seeText("Jumlah bayar kurang dari total!")
        click("Piutang")
        click("BAYAR")
        seeText("Nama pelanggan harus diisi!")
        // With quantity 1, minus removes the line and empties the cart.
        click("-")
        seeText("Keranjang masih kosong")
        assertTrue(db.getAllTransactions().isEmpty())
    }
}
