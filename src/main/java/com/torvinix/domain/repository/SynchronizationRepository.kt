/*
 * Runs a sync as a stream of SynchronizationStatus values; cancel is a synchronous call that
 * returns nothing.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.synchronization.SynchronizationStatus
import io.reactivex.Observable

/**
 * Runs the synchronization with the server.
 */
interface SynchronizationRepository {
    fun cancel()

    fun synchronize(): Observable<SynchronizationStatus>
}
