package com.torvinix.data.storage.database.entity

/**
 * Equality covers all six fields, so records with the same completionId but different names count
 * as distinct.
 */
data class IssueExecutionEntity(
    val userId: String,
    val taskId: String,
    val roomId: String,
    val issueId: String,
    val completionId: String,
    val completionName: String,
)
