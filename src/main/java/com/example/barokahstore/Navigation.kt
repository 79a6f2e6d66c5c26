/*
 * Sets up a navigation host whose back stack starts with Main. The entry provider maps the Main
 * key to MainScreen, and NavDisplay renders the entry for the top key.
 */
package com.example.barokahstore

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.example.barokahstore.ui.main.MainScreen

@Composable
fun MainNavigation() {
    val backStack = rememberNavBackStack(Main)

    val entryProvider = entryProvider<Any> {
        entry<Main> {
            // Every destination MainScreen reports is pushed onto the stack; Main is the only key
            // registered in this provider.
            MainScreen(
                onNavigateTo = { destination ->
                    backStack.add(destination)
                },
                modifier = Modifier
                    .safeDrawingPadding()
                    .padding(16.dp)
            )
        }
    }

    NavDisplay(
        backStack = backStack,
        onBack = { backStack.removeLastOrNull() },
        entryProvider = entryProvider
    )
}
