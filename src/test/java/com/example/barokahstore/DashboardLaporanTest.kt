/*
 * Checks the dashboard for each role and the Laporan report, with sales and receivables saved to
 * the database before logging in through the UI.
 */
package com.example.barokahstore

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Test

class DashboardLaporanTest : AppTestBase() {

    @Test
    fun dashboardShowsTheStoreToAdminAndOwnFiguresToKasir() {
        // Kasir sales of 3.000 and of 4.500 on credit, plus a 17.000 admin sale, give today's
        // 24.500; 54.500 equals the unpaid 4.500 plus Siti's 50.000.
        sell(2, "8991389221151", 3)
        sell(2, "8991038100111", 1, "piutang", "Budi", pay = 0.0)
        sell(1, "8998866100224", 1)
        db.insertManualReceivable("Siti", 50000.0, "")
        db.checkInUser(2, null)

        login("admin")
        // Today's sales stand in their card and in today's chart row.
        rule.onAllNodesWithText("Rp 24.500").assertCountEquals(2)
        seeText("Rp 54.500")
        seeText("2 produk")
        seeText("1 orang")
        seeText("Lifebuoy Sabun Mandi Cair Mild Care 400ml")
        seeText("5 Pcs")
        seeText("Indomie Rasa Soto Lamongan")
        seeText("8 Bks")

        rule.onNodeWithContentDescription("Menu").performClick()
        click("Keluar")
        login("kasir")
        // The kasir's own figure is 3.000 + 4.500 = 7.500, without the admin's sale.
        rule.onAllNodesWithText("Rp 7.500").assertCountEquals(2)
        seeText("Rp 4.500")
    }

    @Test
    fun laporanShowsTodaysReportBestSellersAndAnEmptyPeriod() {
        // Revenue is 3 × 1.000 + 2 × 4.500 = 12.000.
        sell(2, "8991389221151", 3)
        sell(1, "8991038100111", 2)
        // A later buy price or a deleted product leaves the cost of past sales as it was.
        val aqua = db.getProductByBarcode("8991389221151")!!
        db.updateProduct(aqua.id, aqua.barcode, aqua.name, 900.0, aqua.sellPrice, aqua.stock, aqua.unit, aqua.categoryId)
        db.deleteProduct(db.getProductByBarcode("8991038100111")!!.id)
        login("admin")
        open(AppScreen.Laporan)
        // The day's row and the total row
        rule.onAllNodesWithText("Pendapatan: Rp 12.000\nModal: Rp 8.500\nLaba: Rp 3.500").assertCountEquals(2)
        seeText("1. Aqua Gelas 220ml")
        seeText("3 terjual | Rp 3.000")
        seeText("2. Teh Botol Sosro 450ml")

        // Month 0 is January, so the range ends years before today's sales.
        pickDate("Pilih Sampai", 2020, 0, 1)
        seeText("Tidak ada penjualan pada periode ini")
    }
}
