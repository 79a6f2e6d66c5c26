package com.example.barokahstore.ui.screens

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Rupiah with Indonesian grouping and no decimals, e.g. 150000.0 becomes "Rp 150.000".
 */
fun formatRupiah(amount: Double): String {
    val symbols = DecimalFormatSymbols(Locale.ROOT).apply { groupingSeparator = '.' }
    return "Rp " + DecimalFormat("#,##0", symbols).format(amount)
}
