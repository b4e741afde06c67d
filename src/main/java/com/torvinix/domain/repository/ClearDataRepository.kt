/*
 * Contract used by ClearDataInteractor: a one-shot wipe and a stream of the changed-room count.
 */
package com.torvinix.domain.repository

import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Wipes the locally stored data.
 */
interface ClearDataRepository {
    fun clearData(): Completable

    /**
     * Number of rooms with changes not yet sent to the server.
     */
    fun loadChangedRoomCount(): Observable<Int>
}
