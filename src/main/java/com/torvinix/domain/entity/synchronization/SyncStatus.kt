package com.torvinix.domain.entity.synchronization

/**
 * Status of a sync record: the id of the referenced status object (compare it with the status
 * object uuids) and its display name.
 */
data class SyncStatus(
    val id: String,
    val name: String = ""
)
