/*
 * Reads and writes the default faults of three measures as a group: reads emit all three together
 * as one Triple, while saving takes them as separate arguments and reports only completion.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.points.DefaultMeasureFault
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Default faults of the med gamma, alpha and beta measures, in that order.
 */
interface DefaultMeasureFaultRepository {
    /**
     * Each slot of the Triple may be null on its own, so callers must handle a missing fault for
     * each measure separately.
     */
    fun getDefaultMeasureFaults(): Observable<Triple<DefaultMeasureFault?, DefaultMeasureFault?, DefaultMeasureFault?>>

    /**
     * A null fault leaves the stored value of that measure unchanged.
     */
    fun saveNewFault(
        med: DefaultMeasureFault?,
        alpha: DefaultMeasureFault?,
        betta: DefaultMeasureFault?
    ): Completable
}
