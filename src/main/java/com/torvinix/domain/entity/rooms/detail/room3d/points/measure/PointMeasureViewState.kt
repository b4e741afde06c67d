/*
 * Immutable state for a point-measurement view, where the defaults describe a fresh screen:
 * initial, no measure type chosen, nothing recorded, and no dialog or edit panel open.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.measure

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType

data class PointMeasureViewState(
    val isInit : Boolean = true,
    val isFromRounding: Boolean = false,
    val measureType : MeasureType = MeasureType.NotSelected,
    val lastMeasure : PointMeasure.MeasureInPoint? = null,
    val lastNucluid: PointMeasure.MeasureInPoint? = null,
    val showDialog:Boolean = false,
    val editLastMeasureOpen :Boolean= false,
    val editLastNucluidOpen :Boolean= false,
    val measure: PointMeasure.MeasureInPoint = PointMeasure.MeasureInPoint()
)
