/*
 * Loads the full nucluid catalogue and the vector already added to the measure, then saves the
 * edited vector and reports only completion.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.entity.rooms.detail.room3d.points.NucluidVector
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Edits the nucluid vector of a stored measure in point.
 */
interface EditNucluidRepository {
    fun loadAllNucluids(): Observable<List<Nucluid>>

    fun loadAddedNucluids(): Observable<NucluidVector>

    /**
     * Takes a plain list of VectorNucluidItem rather than the NucluidVector that loadAddedNucluids
     * emits.
     */
    fun saveNucluidVector(vector: List<VectorNucluidItem>): Completable

    fun getExecutor(): Observable<PointMeasure.Executor>
}
