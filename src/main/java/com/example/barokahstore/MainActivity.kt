/*
 * Hosts the Compose UI. On creation it gets a DatabaseHelper, turns on edge-to-edge drawing, and
 * renders the main layout inside the app theme, passing the helper down.
 */
package com.example.barokahstore

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.barokahstore.data.DatabaseHelper
import com.example.barokahstore.theme.BarokahStoreTheme

class MainActivity : ComponentActivity() {
    private lateinit var dbHelper: DatabaseHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContent so that the lateinit field is initialised before any composable
        // reads it; the activity itself is given as the context.
        dbHelper = DatabaseHelper.getInstance(this)
        enableEdgeToEdge()
        setContent {
            BarokahStoreTheme {
                // A full-size Surface paints the theme background behind the whole layout.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    AppMainLayout(dbHelper = dbHelper)
                }
            }
        }
    }
}
