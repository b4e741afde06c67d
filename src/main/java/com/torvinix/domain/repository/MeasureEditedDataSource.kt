/*
 * Gives the edited point's starting measure and nucluid, and the last stored measures of a chosen
 * MeasureType. The nucluid lookup by type returns a list, while the measure lookup returns a
 * single PointMeasure.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import io.reactivex.Observable

/**
 * Measures of the edited point: the one being edited and the last stored ones.
 */
interface MeasureEditedDataSource {
    fun getInitMeasure(): Observable<PointMeasure>

    fun getInitNucluid(): Observable<PointMeasure>

    fun getLastMeasureOfType(measureType: MeasureType): Observable<PointMeasure>

    fun getLastNucluidsOfType(measureType: MeasureType): Observable<List<PointMeasure>>
}
