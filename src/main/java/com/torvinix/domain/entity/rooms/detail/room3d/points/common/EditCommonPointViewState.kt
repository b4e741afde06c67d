/*
 * Immutable screen state for editing a common point, holding the same data the partial states
 * carry. Every field has a default, so a fresh state has no point, empty type lists and
 * explication off.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.common

import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointType

data class EditCommonPointViewState(
    val point: EditablePoint? = null,
    val pointTypes: List<PointType> = emptyList(),
    val measureTypes: List<MeasureType> = emptyList(),
    val isExplication: Boolean = false
)
