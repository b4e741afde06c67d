/*
 * Carries a picked MeasureType and a flag marking the initial pick.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.editRo

sealed class EditRoDataPartialState {
    data class TypeSelected(val type: MeasureType, val isInitial: Boolean = false) : EditRoDataPartialState()
}
