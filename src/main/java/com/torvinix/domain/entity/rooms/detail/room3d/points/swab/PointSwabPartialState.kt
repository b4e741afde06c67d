/*
 * Defines the partial-state updates for a point's swab editing. Each case carries one loaded or
 * changed value, except LastSwabNotPresent, which carries none.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.swab

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.SwabType

sealed class PointSwabPartialState {

    /**
     * Returns the same instance typed as PointSwabPartialState, which widens any subclass case to
     * the base type.
     */
    fun partial() = this

    data class InitialSwabLoaded(val swab: PointMeasure.SwabMeasure) : PointSwabPartialState()
    data class SwabChanged(val swab: PointMeasure.SwabMeasure) : PointSwabPartialState()
    data class LastSwabLoaded(val lastSwab: PointMeasure.SwabMeasure) : PointSwabPartialState()
    object LastSwabNotPresent : PointSwabPartialState()
    data class SwabTypesLoaded(val swabTypes: List<SwabType>) : PointSwabPartialState()
    data class EditLastSwab(val show: Boolean) : PointSwabPartialState()

}
