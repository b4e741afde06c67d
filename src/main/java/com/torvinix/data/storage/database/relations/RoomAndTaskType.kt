/*
 * Pairs a room id with a GlobalFilterType, as listed in LatestTaskWithRooms.
 */
package com.torvinix.data.storage.database.relations

import com.torvinix.domain.entity.tasks.list.GlobalFilterType

data class RoomAndTaskType(
    val roomId: String,
    val globalFilterType: GlobalFilterType
)
