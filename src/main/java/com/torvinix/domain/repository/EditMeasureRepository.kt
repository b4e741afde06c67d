/*
 * Exposes one stored measure for editing: changes stream out through measureChanges, and the save
 * and delete calls take no arguments, so they act on the measure the repository already holds and
 * report only completion.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Edits one stored measure. It is also the scope's [MeasureChangedConsumer] and
 * [MeasureEditedDataSource] (the dialog providers cast it to both).
 */
interface EditMeasureRepository : MeasureChangedConsumer, MeasureEditedDataSource {
    fun measureChanges(): Observable<PointMeasure>

    fun deleteMeasure(): Completable

    fun deleteMeasureValue(): Completable

    fun deleteNucluidVectorIfPresent(): Completable

    fun saveMeasure(): Completable

    /**
     * Pairs the measure with its type, and the type may be null.
     */
    fun getPointAndMeasureType(): Observable<Pair<PointMeasure, MeasureType?>>
}
