/*
 * Converts between the generic ObjectInfo form of a sync journal entry and
 * ObjectCreatingJournalRecord, a record of an object created on the device. toJournalRecord reads
 * each field from the attribute map, which is keyed by attribute UUID constants, and toObjectInfo
 * writes the same keys back and adds a fixed created-on-device marker. RecordMapperFactoryImpl
 * tests that marker to choose this mapper, so objects built here are routed back to it. The shared
 * Converters instance reads the status value as a ModelRef.
 */
package com.torvinix.data.service.synchronization.mappers

import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.EntityInfo
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.models.syncModels.AttributeSyncStatus
import com.torvinix.data.models.syncModels.JournalRecord
import com.torvinix.data.models.syncModels.ObjectCreatingJournalRecord
import com.torvinix.data.service.uuids.ATTRIBUTE_CHANGE_LOG_ENTITY_UUID
import com.torvinix.data.service.uuids.ATTRIBUTE_SYNC_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_SYNC_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEVICE_SYNC_JOURNAL_ID_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ENTITY_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IS_OBJECT_CREATED_ON_DEVICE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.OBJECT_ID_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.OBJECT_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.YES_KIRO_AND_RAD_SITUATION_OBJECT_UUID
import com.torvinix.data.storage.database.Converters
import org.joda.time.DateTime
import javax.inject.Inject

class ObjectCreatingJournalRecordMapper @Inject constructor(
) : JournalRecordMapper<ObjectCreatingJournalRecord> {

    /**
     * Used to read the status value as a ModelRef: the raw value is serialised to JSON and that
     * JSON is parsed back.
     */
    val converters = Converters()

    /**
     * The sync id, entity name, object id and sync time must be present as strings, because a
     * missing attribute makes the non-null cast throw. A missing or non-string object name becomes
     * an empty string, and a missing status attribute leaves status null.
     */
    override fun toJournalRecord(objectInfo: ObjectInfo): JournalRecord = ObjectCreatingJournalRecord(
        id = objectInfo.id,
        syncId = objectInfo.attributes[DEVICE_SYNC_JOURNAL_ID_ATTRIBUTE_UUID]?.value as String,
        entityName = objectInfo.attributes[ENTITY_NAME_ATTRIBUTE_UUID]?.value as String,
        objectId = objectInfo.attributes[OBJECT_ID_ATTRIBUTE_UUID]?.value as String,
        objectName = objectInfo.attributes[OBJECT_NAME_ATTRIBUTE_UUID]?.value as? String ?: "",
        status = objectInfo.attributes[ATTRIBUTE_SYNC_STATUS_ATTRIBUTE_UUID]?.value?.let {
            // The id of the parsed ModelRef is passed to AttributeSyncStatus.fromId, and that id
            // is null when modelRefFromString returns null.
            AttributeSyncStatus.fromId(
                converters.modelRefFromString(
                    converters.convertToJson(it)
                )?.id
            )
        },
        syncDateTime = DateTime.parse(objectInfo.attributes[DATE_TIME_ATTRIBUTE_SYNC_ATTRIBUTE_UUID]?.value as String)
    )

    /**
     * Builds the reverse form. The entity is set to the attribute change log entity, and the
     * object, entity and attribute names are all the literal forvalidation. Type 2 marks plain
     * strings, 5 marks the sync time and 8 marks ModelRef values, which are the codes
     * ValueToRecordValueConverter parses. The sync time is written with the pattern
     * yyyy-MM-dd'T'HH:mm:ss, so milliseconds and the zone offset are dropped, and a later
     * DateTime.parse reads the text in the default zone.
     */
    override fun toObjectInfo(journalRecord: ObjectCreatingJournalRecord): ObjectInfo {
       // The created-on-device attribute is always the YES_KIRO_AND_RAD_SITUATION_OBJECT_UUID
       // reference, so RecordMapperFactoryImpl selects this mapper for the result. A null status
       // or null sync time leaves that attribute's value null.
       return ObjectInfo(
            id = journalRecord.id,
            name = "forvalidation",
            entity = EntityInfo(
                id = ATTRIBUTE_CHANGE_LOG_ENTITY_UUID,
                name = "forvalidation"
            ),
            attributes = mapOf(
                DEVICE_SYNC_JOURNAL_ID_ATTRIBUTE_UUID to AttributeInfo(
                    id = DEVICE_SYNC_JOURNAL_ID_ATTRIBUTE_UUID,
                    name = "forvalidation",
                    type = 2,
                    value = journalRecord.syncId,
                    updated = false
                ),
                ENTITY_NAME_ATTRIBUTE_UUID to AttributeInfo(
                    id = ENTITY_NAME_ATTRIBUTE_UUID,
                    name = "forvalidation",
                    type = 2,
                    value = journalRecord.entityName,
                    updated = false
                ),
                OBJECT_ID_ATTRIBUTE_UUID to  AttributeInfo(
                    id = OBJECT_ID_ATTRIBUTE_UUID,
                    name = "forvalidation",
                    type = 2,
                    value = journalRecord.objectId,
                    updated = false
                ),
                OBJECT_NAME_ATTRIBUTE_UUID to  AttributeInfo(
                    id = OBJECT_NAME_ATTRIBUTE_UUID,
                    name = "forvalidation",
                    type = 2,
                    value = journalRecord.objectName,
                    updated = false
                ),
                ATTRIBUTE_SYNC_STATUS_ATTRIBUTE_UUID to AttributeInfo(
                    id = ATTRIBUTE_SYNC_STATUS_ATTRIBUTE_UUID,
                    name = "forvalidation",
                    type = 8,
                    value = journalRecord.status?.let { ModelRef(
                        id = it.id,
                        name = it.name,
                        null
                    )},
                    updated = false
                ),
                DATE_TIME_ATTRIBUTE_SYNC_ATTRIBUTE_UUID to AttributeInfo(
                    id = DATE_TIME_ATTRIBUTE_SYNC_ATTRIBUTE_UUID,
                    name = "forvalidation",
                    type = 5,
                    value = journalRecord.syncDateTime?.toString("yyyy-MM-dd'T'HH:mm:ss"),
                    updated = false
                ),
                IS_OBJECT_CREATED_ON_DEVICE_ATTRIBUTE_UUID to AttributeInfo(
                    id = IS_OBJECT_CREATED_ON_DEVICE_ATTRIBUTE_UUID,
                    name = "forvalidation",
                    type = 8,
                    value = ModelRef(
                        id = YES_KIRO_AND_RAD_SITUATION_OBJECT_UUID,
                        name = "forvalidation",
                        emptyList()
                    ),
                    updated = false
                ),
            ),
            "",
            "",
            emptyList(),
            null
        )

    }
}
