/*
 * Immutable clear-data view state, defaulting to zero size, zero rooms and no going back.
 */
package com.torvinix.domain.entity.cleardata

data class ClearDataViewState(
    val storageSize: Long = 0,
    val roomsCount: Int = 0,
    val canGoBack : Boolean = false
)
