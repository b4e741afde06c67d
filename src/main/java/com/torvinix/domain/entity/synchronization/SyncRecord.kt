package com.torvinix.domain.entity.synchronization

import org.joda.time.DateTime

/**
 * Synchronization record of a tablet
 */

data class SyncRecord(
    val id: String,
    val tabletId: String,
    val tabletName: String,
    val status: SyncStatus,
    val pendingDateTime: DateTime? = null,
    val uploadingDateTime: DateTime? = null,
    val downloadingDateTime: DateTime? = null,
    val errorText: String? = null
)
