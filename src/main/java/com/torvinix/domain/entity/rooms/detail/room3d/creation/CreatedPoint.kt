/*
 * Holds a point's integer x, y and z coordinates plus its uuid string.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.creation

data class CreatedPoint(
    val x: Int,
    val y: Int,
    val z: Int,
    val uuid: String
)
