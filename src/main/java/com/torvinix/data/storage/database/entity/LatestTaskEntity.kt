package com.torvinix.data.storage.database.entity

import java.util.Date

/**
 * Only time is var, so it can change in place and alter equals and hashCode afterwards.
 */
data class LatestTaskEntity(
    val userId: String,
    val taskId: String,
    var time: Date,
)
