/*
 * Holds a point being created, where only uuid, coordinates and the device flag must be given.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.creation

/**
 * Entity for point creation
 */

data class PointIoCreation(
    val uuid: String,
    val x: Int, val y: Int, val z: Int,
    val height: Int? = null,
    val comment: String = "",
    val pointType: PointType? = null,
    val createdOnDevice: Boolean,
    val elementId: String = ""
) {
    /**
     * False if height or pointType is null, or pointType equals PointType.empty(emptyName).
     */
    fun canSave(emptyName: String): Boolean =
        height != null &&
            pointType != null &&
            pointType != PointType.empty(emptyName)
}
