/*
 * Exercises the History screen: invoice search, the date filter, the detail dialog and deletion,
 * with both sales saved directly before login. Deletion is then checked against stock and against
 * the next invoice number.
 */
package com.example.barokahstore

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test

class HistoryScreenTest : AppTestBase() {

    @Test
    fun searchFilterDetailAndAdminDeleteRestoresStock() {
        val first = sell(2, "8991038100111", 3)
        val second = sell(1, "8998866100224", 2)
        login("admin")
        open(AppScreen.History)
        // The last four characters of the second invoice match that invoice alone.
        rule.onNode(hasSetTextAction() and hasText("Cari No Invoice...")).performTextReplacement(second.takeLast(4))
        rule.onNodeWithText("Invoice: $first").assertDoesNotExist()
        seeText("Invoice: $second")
        rule.onNode(hasSetTextAction()and hasText(second.takeLast(4))).performTextReplacement("")

        val today = Calendar.getInstance()
        // Today's date keeps both sales; Calendar months count from 0, as the picker's do.
        pickDate("Select Date", today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
        seeText("Invoice: $first")
        seeText("Invoice: $second")
        rule.onNodeWithContentDescription("Clear date").performClick()
        pickDate("Select Date", 2020, 0, 1)
        seeText("Transaksi tidak ditemukan")
        rule.onNodeWithContentDescription("Clear date").performClick()

        // The list is newest first: the second sale comes first.
        click("Detail", 1)
        seeText("Detail Transaksi")
        seeText("Teh Botol Sosro 450ml")
        click("TUTUP")

        // Index 1 is the older sale of 3 Teh Botol; deleting it returns that stock to 45, while
        // the other product keeps its 23.
        click("Hapus", 1)
        click("YA, HAPUS")
        rule.onNodeWithText("Invoice: $first").assertDoesNotExist()
        assertEquals(45, db.getProductByBarcode("8991038100111")!!.stock)
        assertEquals(23, db.getProductByBarcode("8998866100224")!!.stock)
        // The next invoice follows the highest one still in use.
        assertEquals("0003", sell(2, "8991038100111", 1).takeLast(4))
    }

    @Test
    fun kasirCannotDelete() {
        sell(2, "8991038100111", 1)
        login("kasir")
        open(AppScreen.History)
        seeText("Detail")
        rule.onNodeWithText("Hapus").assertDoesNotExist()
    }
}
