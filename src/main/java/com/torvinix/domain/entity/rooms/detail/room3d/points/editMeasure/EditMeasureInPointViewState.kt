/*
 * Immutable view state for editing a measure in a point; its defaults are an unselected type, no
 * last measure and no close request.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType

data class EditMeasureInPointViewState(
    val measureType: MeasureType=MeasureType.NotSelected,
    val shouldClose:Boolean=false,
    val lastMeasure: PointMeasure.MeasureInPoint?=null,
)
