/*
 * Indexes journal records, each paired with its collection item id, so they can be looked up by
 * record id and by sync id.
 */
package com.torvinix.data.service.synchronization

import com.torvinix.data.models.syncModels.JournalRecord

class RecordMap(entries: List<Pair<CollectionItemId, JournalRecord>>) {
    /**
     * If two entries share a record id, associateBy keeps the last one.
     */
    private val recordIdToJournalRecords: Map<RecordId, Pair<CollectionItemId, JournalRecord>> =
        entries.associateBy { RecordId(it.second.id) }
    /**
     * Entries that share a sync id keep their input order.
     */
    private val syncIdToJournalRecords: Map<String, List<Pair<CollectionItemId, JournalRecord>>> =
        entries.groupBy { it.second.syncId }

    fun getRecordById(recordId: RecordId): Pair<CollectionItemId, JournalRecord>? {
        return recordIdToJournalRecords[recordId]
    }

    fun getSyncRecords(syncId: String): List<Pair<CollectionItemId, JournalRecord>> {
        // An unknown sync id yields an empty list, not null.
        return syncIdToJournalRecords.get(syncId) ?: emptyList()
    }
}
