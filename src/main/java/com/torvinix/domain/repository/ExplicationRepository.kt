/*
 * Supplies the plan screen with whether points exist, the points with their coordinates, the
 * element ids and the plan file path. The id list and the path are one-shot Singles, the others
 * are streams.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.PointWithCoordinates
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Data of the room explication (plan) screen.
 */
interface ExplicationRepository {
    fun hasPoints(): Observable<Boolean>

    fun getElementsId(): Single<List<Int>>

    fun getPoints(): Observable<List<PointWithCoordinates>>

    fun getExplicationFilePath(): Single<String>
}
