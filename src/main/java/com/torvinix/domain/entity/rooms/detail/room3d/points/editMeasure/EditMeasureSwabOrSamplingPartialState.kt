/*
 * Defines the closed set of partial results for editing a swab or sampling measure: a save flag
 * with its measure, a saved signal, or a deleted signal.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure

sealed class EditMeasureSwabOrSamplingPartialState {
    data class NeedToSave(val needToSave: Boolean,val measure: PointMeasure) : EditMeasureSwabOrSamplingPartialState()
    object MeasureSaved : EditMeasureSwabOrSamplingPartialState()
    object MeasureDeleted : EditMeasureSwabOrSamplingPartialState()

    /**
     * Returns this instance unchanged, typed as the sealed base.
     */
    fun partial(): EditMeasureSwabOrSamplingPartialState {
        return this
    }
}
