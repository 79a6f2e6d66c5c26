/*
 * Converts between CSV text and ParsedProduct rows for importing products. generateCsvTemplate
 * writes a header and sample rows in the column order barcode, name, buyPrice, sellPrice, stock,
 * unit, categoryName, and parseCsv reads fields by that position, treating the first line as the
 * header. The object holds no state, so the methods can be called in any order.
 */
package com.example.barokahstore.data

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

object CsvHelper {

    fun generateCsvTemplate(): String {
        val sb = StringBuilder()
        sb.append("barcode,name,buyPrice,sellPrice,stock,unit,categoryName\n")
        sb.append("8992741901115,Indomie Goreng Spesial,2600,3100,120,Bks,Makanan\n")
        sb.append("8991389221151,Aqua Gelas 220ml,500,1000,240,Pcs,Minuman\n")
        sb.append("8999999039912,Pepsodent Pencegah Gigi Berlubang 190g,12500,15000,15,Pcs,Kebutuhan Rumah\n")
        return sb.toString()
    }

    /**
     * The result holds every valid row, or is empty when any exception occurs. Closing the reader
     * also closes the given stream.
     */
    fun parseCsv(inputStream: InputStream): List<ParsedProduct> {
        val list = ArrayList<ParsedProduct>()
        val reader = BufferedReader(InputStreamReader(inputStream))
        try {
            // Melewati baris header pertama
            val firstLine = reader.readLine()
            // Input with no header line yields an empty list.
            if (firstLine == null) return list

            var line: String?
            while (reader.readLine().also { line = it } != null) {
                val currentLine = line?.trim()
                if (currentLine.isNullOrEmpty()) continue

                // Memisahkan berdasarkan koma (mendukung parsing sederhana)
                val columns = currentLine.split(",")
                // Rows with fewer than six fields are dropped; fields past the seventh are
                // ignored.
                if (columns.size >= 6) {
                    val barcode = columns[0].trim()
                    val name = columns[1].trim()
                    // Unparseable numbers become zero instead of rejecting the row, e.g. "Rp2600"
                    // gives 0.0.
                    val buyPrice = columns[2].trim().toDoubleOrNull() ?: 0.0
                    val sellPrice = columns[3].trim().toDoubleOrNull() ?: 0.0
                    val stock = columns[4].trim().toIntOrNull() ?: 0
                    val unit = columns[5].trim()
                    val categoryName = if (columns.size > 6) columns[6].trim() else null

                    // A row needs a non-empty barcode and name; the unit may be empty.
                    if (barcode.isNotEmpty() && name.isNotEmpty()) {
                        list.add(
                            ParsedProduct(
                                barcode = barcode,
                                name = name,
                                buyPrice = buyPrice,
                                sellPrice = sellPrice,
                                stock = stock,
                                unit = unit,
                                categoryName = categoryName?.takeIf { it.isNotEmpty() }
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any read error ends parsing and returns no rows, so nothing is imported from a part.
            e.printStackTrace()
            list.clear()
        } finally {
            // A close failure is only logged and leaves the returned list unchanged.
            try {
                reader.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return list
    }
}
