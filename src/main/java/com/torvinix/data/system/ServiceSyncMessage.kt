/*
 * Relays synchronization status changes to subscribers, letting each Error status carry the status
 * emitted before it.
 */
package com.torvinix.data.system

import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.synchronization.SynchronizationStatus
import io.reactivex.Observable

class ServiceSyncMessage {
    private val notifierRelay: PublishRelay<SynchronizationStatus> = PublishRelay.create()
    /**
     * scan starts separately for each subscriber, so its first event passes through unchanged;
     * after that, an Error is copied with the previous emitted value, which may itself be a copied
     * Error.
     */
    val notifier: Observable<SynchronizationStatus> = notifierRelay.scan { oldEvent, newEvent ->
        if (newEvent is SynchronizationStatus.Error) newEvent.copy(oldEvent) else newEvent
    }

    fun statusChanged(status: SynchronizationStatus) {
        notifierRelay.accept(status)
    }
}
