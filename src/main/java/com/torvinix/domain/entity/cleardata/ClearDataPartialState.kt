/*
 * Closed set of partial updates for data clearing; each subclass passes a fixed log string to the
 * base, and toString returns it.
 */
package com.torvinix.domain.entity.cleardata

sealed class ClearDataPartialState(private val logMessage: String) {

    override fun toString() = logMessage

    /**
     * Returns this same instance, typed as the base class.
     */
    fun partial() = this

    data class DataCleared(val count: Int, val userName: String, val deletedRoomCount: String) :
        ClearDataPartialState("DataCleared $count")
    data class ChangedRoomCount(val count: Int) : ClearDataPartialState("ChangedRoomCount $count")
    data class Loading(val isLoading: Boolean) :
        ClearDataPartialState("Loading $isLoading")

    data class Error(val error: Throwable) : ClearDataPartialState("Error $error")
}
