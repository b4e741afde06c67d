/*
 * Room table that holds one time value per user and task pair. A row disappears when either object
 * is deleted.
 */
package com.torvinix.data.storage.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

import java.util.Date

@Entity(
    tableName = "latests_tasks",
    primaryKeys = ["userId", "taskId"],
    foreignKeys = [
        ForeignKey(entity = ObjectEntity::class, parentColumns = ["id"], childColumns = ["userId"],
            onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = ObjectEntity::class, parentColumns = ["id"], childColumns = ["taskId"],
            onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index("userId", "taskId"), Index("taskId")]
)
/**
 * time is a var, so a loaded row can be changed and written back. Room stores a Date column only
 * through a type converter.
 */
data class LatestTaskEntity(
    val userId: String,
    val taskId: String,
    var time: Date,
)
