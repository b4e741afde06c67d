/*
 * Holds the edit screen's state: the point as first loaded, the point as edited, the available
 * types and the mode flag.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.editIo

import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType

/**
 * Every field defaults to null, empty or false, so the state starts with no point loaded.
 */
data class EditIoPointViewState(
    val initialPoint: PointIoCreation? = null,
    val currentPoint: PointIoCreation? = null,
    val types: List<PointType> = emptyList(),
    val isExplication: Boolean = false
)
