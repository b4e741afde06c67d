/*
 * Matches old and new points by id and compares their contents with equals. A point whose id
 * changes is treated as removed and added again, even if the rest of its data is identical.
 */
package com.torvinix.presentation.ui.rooms.detail.preview

import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint

/**
 * Item callback of PointListAdapter: a point keeps its row while its id is the same, and the row
 * is rebound when any of its data (EditablePoint is a data class) changed.
 */
class DiffUtil : androidx.recyclerview.widget.DiffUtil.ItemCallback<EditablePoint>() {

    override fun areItemsTheSame(oldItem: EditablePoint, newItem: EditablePoint): Boolean =
        oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: EditablePoint, newItem: EditablePoint): Boolean =
        oldItem == newItem
}
