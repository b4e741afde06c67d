/*
 * Screen state: chosen MeasureType, null until picked, plus an init flag defaulting true.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.editRo

data class EditRoDataViewState(
    val selectedMeasureType: MeasureType? = null,
    val isInit: Boolean = true
)
