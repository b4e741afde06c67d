/*
 * Describes a point's position and attributes before creation.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.creation

data class PointRoCreation(
    val uuid: String,
    val x: Float,
    val y: Float,
    val z: Float,
    val height: Int? = null,
    val comment: String = "",
    val measureTypePlan: MeasureType? = null,
    val pointType: PointType? = null,
) {
    /**
     * True only when a measure type with a non-empty uuid and a height are set; comment and
     * pointType are ignored.
     */
    val canSave get() =
        measureTypePlan != null && measureTypePlan.uuid.isNotEmpty() && height != null
}
