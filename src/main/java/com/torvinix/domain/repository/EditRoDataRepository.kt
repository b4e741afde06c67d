package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import io.reactivex.Observable

/**
 * RO data of the edited point. It is also bound as the scope's [MeasureChangedConsumer] and
 * [MeasureEditedDataSource].
 */
interface EditRoDataRepository : MeasureChangedConsumer, MeasureEditedDataSource {
    /**
     * The stored last type, else the results format, else the point's type in plan.
     */
    fun getLastMeasureType(): Observable<MeasureType>

    /**
     * Emits [measureType]; with [withWipeData] the point's measure is reset first.
     */
    fun setMeasureType(measureType: MeasureType, withWipeData: Boolean): Observable<MeasureType>
}
