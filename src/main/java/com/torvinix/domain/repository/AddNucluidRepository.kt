/*
 * Repository contract for picking nucluids. It provides the full list to choose from and the
 * vector already added, and takes the edited vector back synchronously.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.entity.rooms.detail.room3d.points.NucluidVector
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import io.reactivex.Observable

/**
 * Source of the nucluid catalogue and of the vector being built for a measure in point.
 */
interface AddNucluidRepository {
    fun loadAllNucluids(): Observable<List<Nucluid>>

    fun loadAddedNucluids(): Observable<NucluidVector>

    /**
     * Hands the vector on synchronously; nothing is written to the database here.
     */
    fun saveNucluidVector(vector: List<VectorNucluidItem>)
}
