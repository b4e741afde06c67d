/*
 * Turns each changed attribute in a list of object diffs into a pending journal record. It creates
 * that record through the journal record creator and stores the created record in the shared
 * attribute record map, keyed by object id and attribute id. Diffs are expanded with flatMap, so
 * record creations for different attributes can be in flight at once and finish in any order. The
 * status uploader finds records only through that map, so it needs this method to have completed
 * first for the object and attribute it updates.
 */
package com.torvinix.data.service.synchronization.dischargers

import com.torvinix.data.models.newObject
import com.torvinix.data.models.ObjectDiff
import com.torvinix.data.models.syncModels.AttributeChange
import com.torvinix.data.models.syncModels.AttributeChangingJournalRecord
import com.torvinix.data.models.syncModels.AttributeRecordMap
import com.torvinix.data.models.syncModels.AttributeSyncStatus
import com.torvinix.data.service.synchronization.mappers.AttributeChangingJournalRecordMapper

import io.reactivex.Completable
import io.reactivex.Flowable

import javax.inject.Inject

class AttributeRecordCreator @Inject constructor(
    private val attributeChangingJournalRecordMapper: AttributeChangingJournalRecordMapper,
    private val journalRecordCreator: JournalRecordCreator,
    private val attributeRecordMap: AttributeRecordMap,
) {

    /**
     * Completes only after every created record has been stored in the map. Any error from a
     * record creation fails the whole Completable. An empty list, or diffs with no changed
     * attributes, completes at once with nothing stored.
     */
    fun createAttributeChangeRecords(
        objectDiffs: List<ObjectDiff>,
        syncId: String,
    ): Completable {
        // Each change is destructured as (old, new), and the old attribute may be null, which
        // gives a null old value. The attribute name comes from the first pattern attribute whose
        // entityId equals the new attribute id, or an empty string if none matches.
        return Flowable.fromIterable(objectDiffs)
            .flatMap { objectDiff ->
                Flowable.fromIterable(objectDiff.changedAttributes)
                    .map { (oldAttribute, newAttribute) ->
                        AttributeChangingJournalRecord(
                            "forvalidation",
                            syncId,
                            objectDiff.pattern.model.name,
                            objectDiff.newObject.id,
                            objectDiff.newObject.name,
                            AttributeChange(
                                newAttribute.id,
                                objectDiff.pattern
                                    .attributes
                                    .firstOrNull { patternAttribute -> patternAttribute.entityId == newAttribute.id }
                                    ?.name
                                    ?: "",
                                newAttribute.type,
                                oldAttribute?.value,
                                newAttribute.value,
                            ),
                            AttributeSyncStatus.Pending,
                            null,
                        )
                    }

            }
            .flatMapSingle { attributeChangeRecord ->
                journalRecordCreator.createJournalRecord(
                    (
                        attributeChangingJournalRecordMapper.toObjectInfo(attributeChangeRecord)
                    ).newObject()
                )
                    .map { record -> record to attributeChangeRecord }
            }
            .doOnNext { (record, attributeChangeRecord) ->
                val key = attributeChangeRecord.objectId to attributeChangeRecord.attributeChange.attributeId
                // The key is the same (objectId, attributeId) pair the status uploader passes to
                // getRecordByObjectIdAndAttributeId. The map therefore holds the created record,
                // not the local AttributeChangingJournalRecord.
                attributeRecordMap.put(key, record)
            }
            .toList()
            .ignoreElement()
    }
}
