/*
 * Room table that links a user, a task and a room to one issue and one completion, all stored as
 * object ids. Deleting any referenced object removes the row, and changing its id updates the row.
 */
package com.torvinix.data.storage.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Only one row can exist per user, task and room, so a second issue or completion for the same
 * triple clashes with the key. The issueId and completionId must still match existing object rows.
 */
@Entity(
    tableName = "issue_execution",
    primaryKeys = ["userId", "taskId", "roomId"],
    foreignKeys = [
        ForeignKey(entity = ObjectEntity::class, parentColumns = ["id"], childColumns = ["userId"],
            onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = ObjectEntity::class, parentColumns = ["id"], childColumns = ["taskId"],
            onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = ObjectEntity::class, parentColumns = ["id"], childColumns = ["roomId"],
            onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = ObjectEntity::class, parentColumns = ["id"], childColumns = ["issueId"],
            onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = ObjectEntity::class, parentColumns = ["id"], childColumns = ["completionId"],
            onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index("userId", "taskId", "roomId", "issueId", "completionId"), Index("taskId"), Index("roomId"), Index("issueId"), Index("completionId")]
)
/**
 * completionName is plain text with no foreign key behind it.
 */
data class IssueExecutionEntity(
    val userId: String,
    val taskId: String,
    val roomId: String,
    val issueId: String,
    val completionId: String,
    val completionName: String,
)
