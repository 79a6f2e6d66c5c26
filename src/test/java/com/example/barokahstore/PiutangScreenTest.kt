/*
 * Covers the Piutang screen: status chips and search, instalments, settling in full and adding a
 * receivable by hand. Each test starts from a fresh database, so the first receivable has id 1.
 */
package com.example.barokahstore

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PiutangScreenTest : AppTestBase() {

    @Test
    fun filterChipsAndSearch() {
        // Paying 1.000 on a 10-item credit sale makes Budi partial (Dicicil); Siti stays unpaid
        // and Joko is marked paid.
        sell(2, "8992741901115", 10, "piutang", "Budi", pay = 1000.0)
        db.insertManualReceivable("Siti", 50000.0, "Bon")
        db.insertManualReceivable("Joko", 20000.0, "")
        db.markReceivableAsPaid(db.getAllReceivables().first { it.customerName == "Joko" }.id, "Administrator")
        login("admin")
        open(AppScreen.Piutang)
        listOf("Semua" to listOf("Budi", "Siti", "Joko"), "Belum Lunas" to listOf("Siti"), "Dicicil" to listOf("Budi"), "Lunas" to listOf("Joko"))
            .forEach { (chip, shown) ->
                click(chip)
                listOf("Budi", "Siti", "Joko").forEach {
                    if (it in shown) seeText(it) else rule.onNodeWithText(it).assertDoesNotExist()
                }
            }
        click("Semua")
        // Uppercase SITI still finds Siti, so the search ignores case.
        rule.onNode(hasSetTextAction() and hasText("Cari nama atau invoice...")).performTextReplacement("SITI")
        seeText("Siti")
        rule.onNodeWithText("Budi").assertDoesNotExist()
    }

    @Test
    fun installmentRefusalsThenPaymentListedInDialog() {
        db.insertManualReceivable("Siti", 100000.0, "")
        login("kasir")
        open(AppScreen.Piutang)
        click("Siti")
        click("Bayar Cicilan")
        click("Bayar")
        seeText("Jumlah bayar harus diisi!")
        // Text that is not a number, and an amount one above the 100.000 balance, are each
        // refused.
        listOf("abc" to "Jumlah bayar tidak valid!", "100001" to "Pembayaran melebihi sisa piutang!").forEach { (amount, message) ->
            type("Jumlah Bayar", amount)
            click("Bayar")
            seeText(message)
        }
        // None of the refusals saved a payment.
        assertTrue(db.getReceivablePayments(1).isEmpty())
        type("Jumlah Bayar", "40000")
        click("Bayar")
        seeText("Sisa: Rp 60.000")

        click("Bayar Cicilan")
        // Reopening the dialog lists the 40.000 instalment.
        seeText("Rp 40.000\nPembayaran cicilan", substring = true)
    }

    @Test
    fun lunasiSettlesTheBalance() {
        db.insertManualReceivable("Siti", 100000.0, "")
        db.payReceivableInstallment(1, 40000.0, null, null)
        login("kasir")
        open(AppScreen.Piutang)
        click("Siti")
        // Lunasi pays the remaining 60.000, so the receivable ends paid with two payments.
        click("Lunasi")
        click("Lunas")
        seeText("Siti")
        seeText("Sisa: Rp 0")
        val receivable = db.getAllReceivables().single()
        assertEquals("paid", receivable.status)
        // paidBy starts with the logged-in kasir's name.
        assertTrue(receivable.paidBy!!.startsWith("Kasir Toko"))
        assertEquals(listOf(60000.0, 40000.0), db.getReceivablePayments(1).map { it.payAmount }.sortedDescending())
    }

    @Test
    fun manualReceivableRefusalsThenSaved() {
        login("admin")
        open(AppScreen.Piutang)
        click("Tambah")
        click("Simpan")
        seeText("Nama dan jumlah piutang harus diisi!")
        type("Nama Pelanggan", "Rina")
        // A comma in the amount is rejected rather than read as a separator.
        type("Jumlah Piutang", "1,500")
        click("Simpan")
        seeText("Jumlah piutang tidak valid!")
        type("Jumlah Piutang", "75000")
        click("Simpan")
        seeText("Rina")
        seeText("MANUAL")
        seeText("Sisa: Rp 75.000")
    }
}
