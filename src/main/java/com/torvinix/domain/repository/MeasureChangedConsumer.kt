package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import io.reactivex.Observable

/**
 * Takes a changed measure of the edited point.
 */
interface MeasureChangedConsumer {
    /**
     * Emits the measure as it was accepted.
     */
    fun measureChanged(measure: PointMeasure): Observable<PointMeasure>
}
