/*
 * Defines the closed set of partial results for editing a measure in a point: a chosen measure
 * type, a loaded last measure, no last measure, or deletion.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType

sealed class EditMeasureInPointPartialState {
    data class LastMeasureType(val measureType: MeasureType) : EditMeasureInPointPartialState()
    data class LastMeasureLoaded(val lastMeasure: PointMeasure.MeasureInPoint) : EditMeasureInPointPartialState()
    object LastMeasureNotPresent : EditMeasureInPointPartialState()
    object MeasureDeleted:EditMeasureInPointPartialState()

    /**
     * Returns this same instance, typed as the sealed base class.
     */
    fun partial(): EditMeasureInPointPartialState {
        return this
    }
}
