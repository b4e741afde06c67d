/*
 * Expresses point-measure updates as a sealed hierarchy, so a when over it can cover every case
 * exhaustively. Its cases carry an initial, changed or rounding-changed measure, the last measure
 * type, the last loaded measure or nucluid, flags for showing edit or add dialogs, markers for a
 * missing last measure or nucluid, and an added nucluid vector.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.measure

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType

sealed class PointMeasurePartialState{

    // MARK:- partial implementation

    fun partial(): PointMeasurePartialState = this

    // MARK:- success

    data class InitialMeasureLoaded(val measure: PointMeasure.MeasureInPoint) : PointMeasurePartialState()
    data class MeasureChanged(val measure: PointMeasure.MeasureInPoint) : PointMeasurePartialState()
    data class MeasureChangedFromRounding(val measure: PointMeasure.MeasureInPoint) : PointMeasurePartialState()
    data class LastMeasureType(val measureType: MeasureType) : PointMeasurePartialState()
    data class LastMeasureLoaded(val lastMeasure: PointMeasure.MeasureInPoint) : PointMeasurePartialState()
    data class LastNucluidLoaded(val lastNucluid: PointMeasure.MeasureInPoint) : PointMeasurePartialState()
    data class EditLastMeasure(val showDialog: Boolean): PointMeasurePartialState()
    data class EditLastNucluid(val showNucluidDialog: Boolean): PointMeasurePartialState()
    /**
     * Unlike the data-class cases, this is a plain class, so two instances with the same flag are
     * not equal by value.
     */
    class ShowAddNucluidDialog(val show: Boolean) : PointMeasurePartialState()
    object LastMeasureNotPresent: PointMeasurePartialState()
    object LastNucluidNotPresent: PointMeasurePartialState()
    data class NucluidVectorAdded(val vector: List<VectorNucluidItem>): PointMeasurePartialState()
}
