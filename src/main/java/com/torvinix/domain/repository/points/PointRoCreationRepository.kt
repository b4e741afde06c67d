/*
 * Offers point types and measure types for a new RO point, and saves it, reporting only
 * completion.
 */
package com.torvinix.domain.repository.points

import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointRoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Creates RO points.
 */
interface PointRoCreationRepository {
    fun pointTypes(): Observable<List<PointType>>

    /**
     * These are the creation package's MeasureType values, not the editRo ones.
     */
    fun measureTypes(): Observable<List<MeasureType>>

    fun savePoint(point: PointRoCreation): Completable
}
