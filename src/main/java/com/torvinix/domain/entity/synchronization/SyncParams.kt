/*
 * Identifiers of one sync run with its start time and the server's current time.
 */
package com.torvinix.domain.entity.synchronization

import org.joda.time.DateTime

data class SyncParams(
    val syncId: String,
    val syncRecordId: String,
    val syncStartTime: DateTime,
    val currentTimeOnServer: DateTime,
)
