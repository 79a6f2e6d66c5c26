/*
 * Wraps content in MaterialTheme with the default light scheme, changing only the primary colour.
 */
package com.example.barokahstore.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun BarokahStoreTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Color(0xFF4F46E5)),
        content = content
    )
}
