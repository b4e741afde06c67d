/*
 * Immutable view state for point editing; the data class copy() changes single fields while the
 * rest keep their values.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.editStates

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.FaultType

data class EditPointViewState(
    val needSave: Boolean = false,
    val askToRoundFault: Boolean = true,
    val askToRoundValue: Boolean = true,
    val askToRound: Boolean = false,
    val roundTo: String? = null,
    val measureInPoint: PointMeasure.MeasureInPoint? = null,
    val type: ValueType? = null,
    val faultType: FaultType? = null,
    val numberCount: Int? = null
)
