package com.torvinix.domain.entity.rooms.detail.room3d.points

/**
 * A survey point of a room: isIo tells an IO point from an RO point, and isPointPerformed is
 * filled in after the measures of the point are checked.
 */
data class Point(
    val id: String,
    val imageName: String,
    val name: String,
    val height: Float,
    val z: Float,
    val created: Boolean,
    val isIo: Boolean,
    val isPointPerformed: Boolean = false
)
