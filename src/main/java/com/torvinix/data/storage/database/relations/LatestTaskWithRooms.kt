/*
 * Plain holder for a task id, its time and its room and filter-type pairs.
 */
package com.torvinix.data.storage.database.relations

import org.joda.time.DateTime

data class LatestTaskWithRooms(
    val roomsAndTaskType: List<RoomAndTaskType>,
    val taskId: String,
    val time: DateTime

)
