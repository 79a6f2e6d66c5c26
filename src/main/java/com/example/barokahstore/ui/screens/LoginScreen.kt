/*
 * Shows a centred login card with username and password fields, an error line and a submit button.
 * Typing only updates local state; nothing touches the database until the button is pressed. The
 * button first rejects blank input, then asks dbHelper.login with the trimmed username and the
 * password exactly as typed. A null result sets an error message. A user result is handed to
 * onLoginSuccess, which is the only way this screen reports success.
 */
package com.example.barokahstore.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.barokahstore.data.DatabaseHelper
import com.example.barokahstore.data.User

/**
 * onLoginSuccess only ever receives the non-null user returned by dbHelper.login.
 */
@Composable
fun LoginScreen(dbHelper: DatabaseHelper, onLoginSuccess: (User) -> Unit) {
    // Both fields live only in remembered state; nothing is stored between runs of the app from
    // this screen.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // An empty string means no alert. Typing does not clear a shown message; only the next button
    // press replaces it.
    var alertMessage by remember { mutableStateOf("") }

    // MainActivity draws edge to edge, so the form keeps clear of the system bars itself.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // The Box centres this card, and fillMaxWidth stretches it to the Box's padded width.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(
                    text = "Barokah Store",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF4F46E5),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )

                // The error line takes up space only while a message is set.
                if (alertMessage.isNotEmpty()) {
                    Text(text = alertMessage, color = Color.Red, fontSize = 13.sp)
                }

                // The username is stored untrimmed here; trimming happens only when it is passed
                // to login.
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Username") },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp)
                )
                // The transformation masks what is drawn; password still holds the plain text
                // given to login.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Password") },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    visualTransformation = PasswordVisualTransformation()
                )

                Button(
                    onClick = {
                        if (username.isBlank() || password.isBlank()) {
                            // isBlank also catches input made of spaces only, so "   " is rejected
                            // before any database call.
                            alertMessage = "Username dan password harus diisi!"
                            // This leaves only the click lambda, skipping the login call for this
                            // press.
                            return@Button
                        }
                        val user = dbHelper.login(username.trim(), password)
                        if (user == null) {
                            // Wrong password and unknown username give the same message, since a
                            // null result tells them apart no further.
                            alertMessage = "Username atau password salah!"
                        } else {
                            // alertMessage is not cleared here, so any earlier error text remains
                            // in state if this screen is shown again.
                            onLoginSuccess(user)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5))
                ) {
                    // The button's only action is the onClick above; there is no keyboard submit.
                    Text("MASUK")
                }
            }
        }
    }
}
