/*
 * Holds the current point draft and the measure and point type choices, which start empty.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.creation

data class PointCreationRoViewState(val point: PointRoCreation? = null,
                                    val measuresList: List<MeasureType> = listOf(),
                                    val pointTypesList: List<PointType> = listOf())
