/*
 * Sealed base for sync journal records, holding the record id, sync id, object identity, optional
 * status and optional sync time.
 */
package com.torvinix.data.models.syncModels

import org.joda.time.DateTime

sealed class JournalRecord(
    open val id: String,
    open val syncId: String,
    open val entityName: String,
    open val objectId: String,
    open val objectName: String,
    open val status: AttributeSyncStatus?,
    open val syncDateTime: DateTime?,
)
