/*
 * Records check-in and check-out for the logged-in user and lists all stored attendance records.
 * Two state values mirror the database: this user's record for today and the full record list.
 * refreshAttendance reloads both on first composition and after each successful check-in or
 * check-out. Each button uses dbHelper's Boolean result in one of two ways. On true it clears the
 * error and reloads; on false it shows a red message and reloads nothing.
 */
package com.example.barokahstore.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.barokahstore.data.Attendance
import com.example.barokahstore.data.DatabaseHelper
import com.example.barokahstore.data.User

// "present" and "late" as shown on screen; any other status is shown as stored.
private fun statusLabel(status: String) = when (status) {
    "present" -> "Hadir"
    "late" -> "Terlambat"
    else -> status
}

@Composable
fun AbsensiScreen(dbHelper: DatabaseHelper, currentUser: User) {
    // Null both before the first load and when the user has not checked in today; the card shows
    // the same message for both.
    var todayAttendance by remember { mutableStateOf<Attendance?>(null) }
    // Every record from getAllAttendanceRecords, each shown with its own userName rather than only
    // currentUser's.
    var recordsList by remember { mutableStateOf(listOf<Attendance>()) }
    var noteText by remember { mutableStateOf("") }
    // An empty string means no message; the red Text is composed only when this is non-empty.
    var alertMessage by remember { mutableStateOf("") }

    // Both queries run directly in the caller, whether the launched effect or a click handler,
    // with no thread switch.
    fun refreshAttendance() {
        todayAttendance = dbHelper.getAttendanceForUserToday(currentUser.id)
        recordsList = dbHelper.getAllAttendanceRecords()
    }

    // Keyed on Unit, so the load runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        refreshAttendance()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // --- Today's state ---
        SectionCard("Absensi Hari Ini") {
            // Read into a local so the smart cast to non-null applies below.
            val today = todayAttendance
            if (today == null) {
                Text(text = "Belum absen masuk hari ini", color = Color.Gray, fontSize = 13.sp)
            } else {
                Text(
                    text = "Masuk: ${today.checkIn}\nStatus: ${statusLabel(today.status)}\nPulang: ${today.checkOut ?: "-"}",
                    fontSize = 13.sp
                )
            }

            if (alertMessage.isNotEmpty()) {
                Text(text = alertMessage, color = Color.Red, fontSize = 13.sp)
            }

            OutlinedTextField(
                value = noteText,
                onValueChange = { noteText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Catatan (opsional)") },
                singleLine = true,
                shape = RoundedCornerShape(10.dp)
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = {
                        if (dbHelper.checkInUser(currentUser.id, noteText.trim().ifEmpty { null })) {
                            // On success the note and any old error are cleared before the reload
                            // shows the new check-in.
                            noteText = ""
                            alertMessage = ""
                            refreshAttendance()
                        } else {
                            alertMessage = "Anda sudah absen masuk hari ini!"
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
                ) {
                    Text("ABSEN MASUK")
                }
                Button(
                    onClick = {
                        if (dbHelper.checkOutUser(currentUser.id)) {
                            alertMessage = ""
                            refreshAttendance()
                        } else {
                            alertMessage = "Belum absen masuk atau sudah absen pulang!"
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF059669))
                ) {
                    Text("ABSEN PULANG")
                }
            }
        }

        // --- All records ---
        Text(text = "Riwayat Absensi", fontWeight = FontWeight.Bold)
        // weight(1f) gives this card the height left after today's card and the heading. The
        // LazyColumn inside scrolls, not the non-scrolling outer Column.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            // Shown before the first load completes as well as when there are no records.
            if (recordsList.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = "Belum ada data absensi", color = Color.Gray, fontSize = 14.sp)
                }
            } else {
                LazyColumn(modifier = Modifier.padding(16.dp)) {
                    items(recordsList) { record ->
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                            Text(text = "${record.userName} - ${record.date}", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                            Text(
                                text = "Masuk: ${record.checkIn} | Pulang: ${record.checkOut ?: "-"} | ${statusLabel(record.status)}",
                                color = Color.Gray,
                                fontSize = 12.sp
                            )
                            /**
                             * Notes appear only when they are neither null nor empty.
                             */
                            if (!record.notes.isNullOrEmpty()) {
                                Text(text = "Catatan: ${record.notes}", color = Color.Gray, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
