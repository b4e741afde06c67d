/*
 * Holds the point being created and the point types, null and empty by default.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.creation

data class PointCreationIoViewState(
    val point: PointIoCreation? = null,
    val pointTypes: List<PointType> = emptyList()
)
