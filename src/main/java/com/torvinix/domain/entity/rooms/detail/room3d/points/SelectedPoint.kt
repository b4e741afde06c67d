/*
 * Holds the edited point, or the one shared PointNotSelected object when there is none.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points

/**
 * The point being edited, or none.
 */
sealed class SelectedPoint {
    data class SelectedPointValue(val value: EditablePoint) : SelectedPoint()
    object PointNotSelected : SelectedPoint()
}
