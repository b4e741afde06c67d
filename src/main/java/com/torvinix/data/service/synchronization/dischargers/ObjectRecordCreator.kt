/*
 * Creates a journal record for each new local object in one sync and registers it in the shared
 * AttributeRecordMap. For every object, an ObjectCreatingJournalRecord with Pending status is
 * built, mapped to object info, and passed to JournalRecordCreator. The resulting RecordEntry is
 * stored under the key (objectId, null). The returned Completable finishes once all records are
 * created and stored, and fails if any creation fails.
 */
package com.torvinix.data.service.synchronization.dischargers

import com.torvinix.data.models.LocalCreatedObject
import com.torvinix.data.models.newObject
import com.torvinix.data.models.syncModels.AttributeRecordMap
import com.torvinix.data.models.syncModels.AttributeSyncStatus
import com.torvinix.data.models.syncModels.ObjectCreatingJournalRecord
import com.torvinix.data.service.synchronization.mappers.ObjectCreatingJournalRecordMapper
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import javax.inject.Inject

class ObjectRecordCreator @Inject constructor(
    private val journalRecordCreator: JournalRecordCreator,
    private val objectCreatingJournalRecordMapper: ObjectCreatingJournalRecordMapper,
    private val attributeRecordMap: AttributeRecordMap,
) {
    /**
     * Records are created through flatMapSingle, so map puts happen as each creation finishes
     * rather than in list order; an empty list completes without touching the map.
     */
    fun createNewObjectRecords(syncId: String, newObjects: List<LocalCreatedObject.NewObject>): Completable =
        Observable.fromIterable(newObjects)
            .flatMapSingle { createNewObjectRecord(syncId, it) }
            .doOnNext { (record, journalObjectRecord) ->
                attributeRecordMap.put(journalObjectRecord.objectId to null, record)
            }
            .toList()
            .ignoreElement()


    private fun createNewObjectRecord(
        syncId: String,
        newObject: LocalCreatedObject.NewObject
    ): Single<Pair<RecordEntry, ObjectCreatingJournalRecord>> {
        val objectCreatingJournalRecord = ObjectCreatingJournalRecord(
            id = "forvalidation",
            syncId = syncId,
            entityName = newObject.objectInfo.entity.name,
            objectId = newObject.objectInfo.id,
            objectName = newObject.objectInfo.name,
            status = AttributeSyncStatus.Pending
        )
        // The created RecordEntry is paired with the local record so the caller can take objectId
        // from it for the map key.
        return journalRecordCreator.createJournalRecord(
            objectCreatingJournalRecordMapper.toObjectInfo(objectCreatingJournalRecord).newObject()
        ).map { it to objectCreatingJournalRecord }
    }
}
