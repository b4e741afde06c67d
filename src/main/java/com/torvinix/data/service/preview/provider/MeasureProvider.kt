/*
 * Holds two mutable PointMeasure values, measure and nucluid, each EmptyMeasure until assigned.
 */
package com.torvinix.data.service.preview.provider

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure

import javax.inject.Inject

class MeasureProvider @Inject constructor() {

    var measure: PointMeasure = PointMeasure.EmptyMeasure
    var nucluid: PointMeasure = PointMeasure.EmptyMeasure

}
