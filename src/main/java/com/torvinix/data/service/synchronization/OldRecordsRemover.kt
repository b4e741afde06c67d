/*
 * Deletes outdated attribute-change records from the server's attributes journal. The keys of
 * attributeRecordMap whose attribute id is set name the object and attribute pairs to clean. Every
 * journal record for such a pair is deleted unless its collection item id matches the collectionId
 * of that pair's first entry. A failed deletion is logged and skipped.
 */
package com.torvinix.data.service.synchronization

import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.models.syncModels.AttributeRecordMap
import com.torvinix.data.models.syncModels.AttributeChangingJournalRecord
import com.torvinix.data.service.uuids.ATTRIBUTES_JOURNAL_OBJECT_UUID
import com.torvinix.data.service.uuids.ATTRIBUTES_SYNC_JOURNAL_RECORDS_ATTRIBUTE_UUID
import com.torvinix.data.service.synchronization.dischargers.RecordEntry
import io.reactivex.Completable
import timber.log.Timber
import javax.inject.Inject

class OldRecordsRemover @Inject constructor(
        private val attributeRecordMap: AttributeRecordMap,
        private val api: ProtectedNetworkApi,
        private val recordMapperFactory: RecordMapperFactory
) {

    fun removeOldRecords(): Completable {
        // defer reads attributeRecordMap at subscription time, not when removeOldRecords is
        // called.
        return Completable.defer {
            val needToRemoveEntries: Map<Pair<String, String?>, List<RecordEntry>?> = attributeRecordMap
                    .entries
                    .filter { it.key.second != null }
                    .groupBy({ it.key }, { it.value })

            // The journal collection is fetched once per subscription. Each item that passes the
            // filter below is deleted with deleteCollection, and a failing delete is logged and
            // completed so the remaining deletes still run.
            api.getCollection(
                    objectId = ATTRIBUTES_JOURNAL_OBJECT_UUID,
                    attributeId = ATTRIBUTES_SYNC_JOURNAL_RECORDS_ATTRIBUTE_UUID
            )
                    .map { it.result }
                    .map { result ->
                        result.filter { collectionResultInfo ->
                            val journalRecord = recordMapperFactory.invoke(collectionResultInfo.objectInfo)
                                    .toJournalRecord(collectionResultInfo.objectInfo)

                            // Worked example: the pair (A, X) maps to an entry with collectionId
                            // c1, and the journal holds items c1 and c2, both changing attribute X
                            // of object A. Only c2 passes this filter and is deleted. Records of
                            // other types, and pairs absent from the map, are kept.
                            if (journalRecord is AttributeChangingJournalRecord) {
                                val entry = needToRemoveEntries[journalRecord.objectId to journalRecord.attributeChange.attributeId]?.firstOrNull()
                                val collectionId = needToRemoveEntries[journalRecord.objectId to journalRecord.attributeChange.attributeId]?.firstOrNull()?.collectionId
                                entry != null && collectionId != collectionResultInfo.id
                            } else {
                                false
                            }
                        }
                    }
                    .flattenAsFlowable { it }
                    .flatMapCompletable { collectionResult ->
                        api.deleteCollection(ATTRIBUTES_JOURNAL_OBJECT_UUID, collectionResult.id)
                                .doOnError { err ->
                                    Timber.e("Tried to delete collection objectId $ATTRIBUTES_JOURNAL_OBJECT_UUID itemId ${collectionResult.id}")
                                    Timber.e(err)
                                }
                                .onErrorComplete()
                    }
                    .doOnError { Timber.e(it) }
        }
    }
}
