/*
 * Sealed events: a count reported before changes, or a cancellation of pending work.
 */
package com.torvinix.domain.entity.synchronization

sealed class PendingEvent {

    data class CountBeforeChanges(val count: Int) : PendingEvent()

    object PendingCanceled : PendingEvent()

}
