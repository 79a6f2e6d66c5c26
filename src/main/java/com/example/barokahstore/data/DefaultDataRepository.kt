package com.example.barokahstore.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Provides a Flow that emits a static list of strings
 */
class DefaultDataRepository : DataRepository {
    /**
     * Cold flow: each collector gets its own single emission, then completion.
     */
    override val data: Flow<List<String>> = flow { emit(listOf("Android")) }
}
