/*
 * Edits the swab measure: callers read the swab types and the initial and last measures,
 * changeSwab pushes an edited measure and emits a SwabMeasure, and editLastSwab commits it.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.SwabType
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Swab measure of the edited point.
 */
interface SwabRepository {
    fun getSwabTypes(): Observable<List<SwabType>>

    fun getInitMeasure(): Observable<PointMeasure.SwabMeasure>

    fun getLastMeasure(): Observable<PointMeasure.SwabMeasure>

    fun changeSwab(newMeasure: PointMeasure.SwabMeasure): Observable<PointMeasure.SwabMeasure>

    fun editLastSwab(): Completable
}
