/*
 * Offers the point types for a new IO point and saves it, reporting only completion.
 */
package com.torvinix.domain.repository.points

import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Creates IO points.
 */
interface PointIoCreationRepository {
    fun pointTypes(): Observable<List<PointType>>

    fun savePoint(point: PointIoCreation): Completable
}
