/*
 * Declares a flow of string lists that implementations must expose.
 */
package com.example.barokahstore.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    val data: Flow<List<String>>
}
