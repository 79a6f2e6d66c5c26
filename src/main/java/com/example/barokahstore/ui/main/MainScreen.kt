package com.example.barokahstore.ui.main

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavKey
import com.example.barokahstore.data.DefaultDataRepository

/**
 * Lists the items the repository emits. onNavigateTo pushes a destination on MainNavigation's
 * back stack.
 */
@Composable
fun MainScreen(onNavigateTo: (NavKey) -> Unit, modifier: Modifier = Modifier) {
    // Created on first composition and kept across recompositions; a new entry into composition
    // makes a new instance.
    val repository = remember { DefaultDataRepository() }
    // Starts as an empty list, so nothing is drawn until the flow's first emission.
    val items by repository.data.collectAsState(initial = emptyList())
    LazyColumn(modifier = modifier) {
        // Each emitted string becomes one Text row.
        items(items) { item -> Text(text = item) }
    }
}
