/*
 * Declares a callable factory that returns a JournalRecordMapper of some type for an ObjectInfo.
 */
package com.torvinix.data.service.synchronization

import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.service.synchronization.mappers.JournalRecordMapper

interface RecordMapperFactory {
    operator fun invoke(journalRecord: ObjectInfo): JournalRecordMapper<*>
}
