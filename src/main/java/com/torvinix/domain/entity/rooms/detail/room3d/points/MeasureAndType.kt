/*
 * Pairs a PointMeasure with the editRo package's MeasureType, not this package's enum.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points

data class MeasureAndType(
    val pointMeasure: PointMeasure,
    val measureType: com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
)
