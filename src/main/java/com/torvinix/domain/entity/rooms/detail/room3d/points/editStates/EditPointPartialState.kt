/*
 * Closed set of partial states for editing a point, so a when over them can be exhaustive;
 * rounding variants pair a round value string with a MeasureInPoint.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.editStates

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.ValidationResult

sealed class EditPointPartialState {

    /**
     * Plain class, so equality is by reference, not by the flag.
     */
    class NeedToSave(val save: Boolean) : EditPointPartialState()

    data class Error(val errorResult: ValidationResult.Error) : EditPointPartialState()

    object ResetValidation : EditPointPartialState()

    object PointSaved : EditPointPartialState()

    data class RoundAbsFault(val roundValue: String,val numberCount: Int, val measureInPoint: PointMeasure.MeasureInPoint) : EditPointPartialState()

    data class RoundRelativeFault(val roundValue: String, val measureInPoint: PointMeasure.MeasureInPoint) : EditPointPartialState()

    data class RoundValue(val roundValue: String, val measureInPoint: PointMeasure.MeasureInPoint) : EditPointPartialState()

    /**
     * Returns the same instance, typed as the sealed base.
     */
    fun partial() = this
}
