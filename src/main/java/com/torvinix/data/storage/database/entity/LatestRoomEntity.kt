package com.torvinix.data.storage.database.entity

import com.torvinix.domain.entity.tasks.list.GlobalFilterType

/**
 * Equality includes globalFilterType, so one user, task and room can appear once per filter type.
 */
data class LatestRoomEntity(
    val userId: String,
    val taskId: String,
    val roomId: String,
    val globalFilterType: GlobalFilterType,
)
