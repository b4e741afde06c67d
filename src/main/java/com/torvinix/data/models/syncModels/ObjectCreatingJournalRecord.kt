/*
 * Journal record for object creation: adds no fields, forwards all arguments to JournalRecord, and
 * defaults syncDateTime to null.
 */
package com.torvinix.data.models.syncModels

import org.joda.time.DateTime

class ObjectCreatingJournalRecord(
    id: String,
    syncId: String,
    entityName: String,
    objectId: String,
    objectName: String,
    status: AttributeSyncStatus?,
    syncDateTime: DateTime? = null,
) : JournalRecord(
    id,
    syncId,
    entityName,
    objectId,
    objectName,
    status,
    syncDateTime,
)
