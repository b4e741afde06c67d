/*
 * Single event emitted when the edited IO point changes, carrying the new point.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points

import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation

sealed class EditIoPointNews {
    data class PointChange(val point: PointIoCreation) : EditIoPointNews()
}
