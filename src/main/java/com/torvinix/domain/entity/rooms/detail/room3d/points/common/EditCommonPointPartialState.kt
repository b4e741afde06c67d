/*
 * Sealed set of partial-state results for editing a common point, each subclass carrying a single
 * piece of data: the available point types, the measure types, the loaded editable point, a
 * changed editable point, or the explication flag. Each subclass builds a log message from its
 * label and payload and passes it to the base class. Loaded and Changed both carry an
 * EditablePoint, so only the subclass type tells an initial load apart from an edit.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.common

import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointType

sealed class EditCommonPointPartialState(private val logMessage: String) {
    data class PointTypesLoaded(val pointTypes: List<PointType>) : EditCommonPointPartialState("PointTypesLoaded $pointTypes")

    data class MeasureTypesLoaded(val types: List<MeasureType>) : EditCommonPointPartialState("MeasureTypesLoaded $types")

    data class EditablePointLoaded(val point: EditablePoint) : EditCommonPointPartialState("EditablePointLoaded $point")

    data class EditablePointChanged(val point: EditablePoint) : EditCommonPointPartialState("EditablePointChanged $point")

    data class ScreenType(val isExplication: Boolean) : EditCommonPointPartialState("ScreenType $isExplication")

    /**
     * Returns the message given to the constructor.
     */
    override fun toString(): String {
        return logMessage
    }
}
