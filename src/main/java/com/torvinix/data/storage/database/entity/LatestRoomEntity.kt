/*
 * Room table of rooms recorded under a user's latest task, each tagged with a global filter type.
 */
package com.torvinix.data.storage.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

import com.torvinix.domain.entity.tasks.list.GlobalFilterType

/**
 * The composite foreign key lets a row exist only while a latests_tasks row with the same userId
 * and taskId exists. Deleting that task row deletes its rooms.
 */
@Entity(
    tableName = "latests_rooms",
    primaryKeys = ["userId", "taskId", "roomId"],
    foreignKeys = [
        ForeignKey(entity = ObjectEntity::class, parentColumns = ["id"], childColumns = ["roomId"],
            onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = LatestTaskEntity::class, parentColumns = ["userId", "taskId"],
            childColumns = ["userId", "taskId"], onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index("userId", "taskId", "roomId"), Index("roomId")]
)
data class LatestRoomEntity(
    val userId: String,
    val taskId: String,
    val roomId: String,
    val globalFilterType: GlobalFilterType,
)
