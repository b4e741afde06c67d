/*
 * Holds one editable point's identity, type, integer x, y, z coordinates, measurements and status
 * flags, and only isInIssueContext can be changed in place.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points

/**
 * Because isInIssueContext is a var in a data class, changing it alters equals and hashCode. Two
 * different MeasureType types appear here, from the creation and editRo packages.
 */
data class EditablePoint(
    val id: String,
    val name: String,
    val type: PointType,
    val height: Int? = null,
    val pointMeasure: PointMeasure = PointMeasure.EmptyMeasure,

    val x: Int,
    val y: Int,
    val z: Int,

    val measureTypeInPlan: com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType,

    val comment: String,
    val createdOnDevice: Boolean,
    val elementId: String,

    val isPointPerformed: Boolean = false,

    val isIo: Boolean = false,
    var isInIssueContext: Boolean = false,
    val code: String,
    val fault: String? = null,

    val preferredMeasureType: com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType? = null,
    val lastMeasure: PointMeasure? = null

)
