/*
 * Loads an IO point and the available point types, then saves the edited point, reporting only
 * completion.
 */
package com.torvinix.domain.repository.points

import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Edits an existing IO point.
 */
interface EditPointIoRepository {
    /**
     * Uses the creation package's PointType, the same one the IO creation repository uses.
     */
    fun getPointTypes(): Observable<List<PointType>>

    fun getPoint(): Observable<PointIoCreation>

    fun savePoint(point: PointIoCreation): Completable
}
