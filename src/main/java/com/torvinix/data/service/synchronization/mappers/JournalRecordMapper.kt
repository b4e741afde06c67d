/*
 * Converts one kind of journal record to and from ObjectInfo; reading returns the base
 * JournalRecord type.
 */
package com.torvinix.data.service.synchronization.mappers

import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.models.syncModels.JournalRecord

interface JournalRecordMapper<T : JournalRecord> {
    fun toJournalRecord(objectInfo: ObjectInfo): JournalRecord
    fun toObjectInfo(journalRecord: T): ObjectInfo
}
