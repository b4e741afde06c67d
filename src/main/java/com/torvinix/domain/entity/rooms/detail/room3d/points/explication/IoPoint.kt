/*
 * Holds the type, code and type name shown for an io point.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.explication

import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType

data class IoPoint(
    val type: PointType,
    val code: String,
    val typeName: String
)
