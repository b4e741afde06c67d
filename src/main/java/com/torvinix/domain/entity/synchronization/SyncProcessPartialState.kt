/*
 * Partial updates for a sync process: a new status, a time value, a cancellation, or the Nothing
 * object.
 */
package com.torvinix.domain.entity.synchronization

sealed class SyncProcessPartialState{
    data class SyncStatusChanged(val status: SynchronizationStatus) : SyncProcessPartialState()
    data class Time(val time: Long) : SyncProcessPartialState()
    object Canceled : SyncProcessPartialState()
    object Nothing: SyncProcessPartialState()
}
