/*
 * Keeps the radiation measure under edit: changeMeasure updates it and emits the result,
 * nucluidChanged streams vectors, and editLastMeasure and editLastNucluid commit the current
 * values. Vectors also arrive through the inherited synchronous saveNucluidVector, which is what
 * isNucluidChanged reports on.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.points.NucluidVector
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure.MeasureInPoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Radiation measure in point being edited; also the [NucluidVectorConsumer] of its scope.
 */
interface PointMeasureRepository : NucluidVectorConsumer {
    /**
     * True once any vector has been saved.
     */
    fun isNucluidChanged(): Boolean

    fun nucluidChanged(): Observable<NucluidVector>

    fun getLastMeasure(): Observable<MeasureInPoint>

    fun getLastNucluid(): Observable<MeasureInPoint>

    fun getInitMeasure(): Observable<MeasureInPoint>

    fun getLastMeasureType(): Observable<MeasureType>

    fun changeMeasure(newMeasure: MeasureInPoint): Observable<MeasureInPoint>

    fun editLastMeasure(): Completable

    fun editLastNucluid(): Completable
}
