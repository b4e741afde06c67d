/*
 * Converts attribute-change journal records to and from the generic ObjectInfo form, where every
 * field is an AttributeInfo keyed by a UUID constant. toJournalRecord reads each key back out and
 * turns reference-valued entries into ModelRefs through Converters. It uses the attribute-type
 * reference to pick the numeric type code that drives ValueToRecordValueConverter's parsing of the
 * old and new value strings. toObjectInfo writes the same keys and formats the values with the
 * same converter and type code, and formatType inverts parseType so a record survives a round
 * trip. Both directions depend on the two type tables staying in step.
 */
package com.torvinix.data.service.synchronization.mappers

import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.EntityInfo
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.models.syncModels.AttributeChange
import com.torvinix.data.models.syncModels.AttributeChangingJournalRecord
import com.torvinix.data.models.syncModels.AttributeSyncStatus
import com.torvinix.data.models.syncModels.JournalRecord
import com.torvinix.data.service.uuids.ATTRIBUTE_CHANGE_LOG_ENTITY_UUID
import com.torvinix.data.service.uuids.ATTRIBUTE_ID_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ATTRIBUTE_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ATTRIBUTE_SYNC_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ATTRIBUTE_TYPE_ATTRIBUTE_UUID_INSTEAD_DEPRECATED
import com.torvinix.data.service.uuids.DATE_ATTR_TYPE_OBJECT_UUID
import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_SYNC_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_ATTR_TYPE_OBJECT_UUID
import com.torvinix.data.service.uuids.DEVICE_SYNC_JOURNAL_ID_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ENTITY_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.FILE_ATTR_TYPE_OBJECT_UUID
import com.torvinix.data.service.uuids.NEW_ATTRIBUTE_VALUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.NUMBER_ATTR_TYPE_OBJECT_UUID
import com.torvinix.data.service.uuids.OBJECT_ID_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.OBJECT_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.OLD_ATTRIBUTE_VALUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.REF_ATTR_TYPE_OBJECT_UUID
import com.torvinix.data.service.uuids.STRING_ATTR_TYPE_OBJECT_UUID
import com.torvinix.data.service.uuids.TEXT_ATTR_TYPE_OBJECT_UUID
import com.torvinix.data.service.uuids.TIME_ATTR_TYPE_OBJECT_UUID
import com.torvinix.data.storage.database.Converters
import javax.inject.Inject
import org.joda.time.DateTime

/**
 * Implements JournalRecordMapper for AttributeChangingJournalRecord; the injected converter owns
 * the type-specific text form of old and new values, so both directions must call it with the same
 * type code.
 */
class AttributeChangingJournalRecordMapper @Inject constructor(
    private val valueToRecordValueConverter: ValueToRecordValueConverter
) : JournalRecordMapper<AttributeChangingJournalRecord> {
    /**
     * Created here rather than injected; used only for the JSON round trip that turns raw
     * reference values into ModelRefs.
     */
    private val converters = Converters()

    override fun toJournalRecord(objectInfo: ObjectInfo): JournalRecord {
        val id = objectInfo.id
        // Required string fields use a plain cast, so an absent key or a null value throws instead
        // of yielding a default; the same holds for the object id, object name, attribute id and
        // attribute name reads below.
        val syncId = objectInfo.attributes[DEVICE_SYNC_JOURNAL_ID_ATTRIBUTE_UUID]?.value as String
        val entityName =
            objectInfo.attributes[ENTITY_NAME_ATTRIBUTE_UUID]?.value as String
        val objectId = objectInfo.attributes[OBJECT_ID_ATTRIBUTE_UUID]?.value as String
        val objectName = objectInfo.attributes[OBJECT_NAME_ATTRIBUTE_UUID]?.value as String
        // The stored status value is serialized with convertToJson and read back with
        // modelRefFromString to obtain a ModelRef; only its id is used next.
        val statusRef = (objectInfo.attributes[ATTRIBUTE_SYNC_STATUS_ATTRIBUTE_UUID]?.value)?.let {
            converters.modelRefFromString(
                converters.convertToJson(
                    it
                )
            )
        }
        // A missing status attribute gives a null status rather than an error; a present one is
        // resolved by id through AttributeSyncStatus.fromId.
        val status = if (statusRef == null) null else
            AttributeSyncStatus.fromId(statusRef.id)

        val changedAttributeId = objectInfo.attributes[ATTRIBUTE_ID_ATTRIBUTE_UUID]?.value as String
        val changedAttributeName =
            objectInfo.attributes[ATTRIBUTE_NAME_ATTRIBUTE_UUID]?.value as String


        // Old and new values are stored as strings; missing or non-string values become ""
        val oldValueString =
            objectInfo.attributes[OLD_ATTRIBUTE_VALUE_ATTRIBUTE_UUID]?.value as? String ?: ""
        val newValueString =
            objectInfo.attributes[NEW_ATTRIBUTE_VALUE_ATTRIBUTE_UUID]?.value as? String ?: ""

        // The attribute type decides how the stored value strings are parsed
        val typeRef =
            (objectInfo.attributes[ATTRIBUTE_TYPE_ATTRIBUTE_UUID_INSTEAD_DEPRECATED]?.value)?.let {
                converters.modelRefFromString(converters.convertToJson(it))
            }
        // Must run before the values are parsed, because parsing needs the code; parseType throws
        // when the type attribute is absent or names an unknown type, so unlike status this field
        // is mandatory, and a reference to STRING_ATTR_TYPE_OBJECT_UUID, for example, gives code
        // 2.
        val type = parseType(typeRef)

        // Both values are parsed with the same type code, including the empty string that a
        // missing or non-string value was turned into above.
        val oldValue = valueToRecordValueConverter.parse(type, oldValueString)
        val newValue = valueToRecordValueConverter.parse(type, newValueString)


        val attributeChange = AttributeChange(
            changedAttributeId,
            changedAttributeName,
            type,
            oldValue,
            newValue
        )

        // Nullable cast, so a missing sync time gives a null syncDT, while a present string goes
        // through Joda's ISO parser and throws if malformed; toObjectInfo writes this field with
        // the pattern yyyy-MM-dd'T'HH:mm:ss, so a round trip keeps whole seconds only and drops
        // the offset.
        val dtStr =
            objectInfo.attributes[DATE_TIME_ATTRIBUTE_SYNC_ATTRIBUTE_UUID]?.value as String?
        val syncDT = dtStr?.let { DateTime.parse(it) }


        // The record id comes from the object itself, not from an attribute; every other field
        // comes from the attribute map.
        return AttributeChangingJournalRecord(
            id,
            syncId,
            entityName,
            objectId,
            objectName,
            attributeChange,
            status,
            syncDT
        )
    }

    // Maps an attribute type reference to its numeric type code
    private fun parseType(ref: ModelRef?): Int = when (ref?.id) {
        // Codes 1 to 8 here must match formatType and the AttributeInfo type numbers used in
        // toObjectInfo, where 2, 5, 6 and 8 mark string, date-time, text and reference fields.
        NUMBER_ATTR_TYPE_OBJECT_UUID -> 1
        STRING_ATTR_TYPE_OBJECT_UUID -> 2
        DATE_ATTR_TYPE_OBJECT_UUID -> 3
        TIME_ATTR_TYPE_OBJECT_UUID -> 4
        DATE_TIME_ATTR_TYPE_OBJECT_UUID -> 5
        TEXT_ATTR_TYPE_OBJECT_UUID -> 6
        FILE_ATTR_TYPE_OBJECT_UUID -> 7
        REF_ATTR_TYPE_OBJECT_UUID -> 8
        else -> throw IllegalArgumentException("$ref is Illegal type")
    }

    // Maps a numeric type code back to its attribute type reference
    private fun formatType(type: Int): ModelRef = when (type) {
        // Each branch builds the reference that parseType maps back to the same code, so
        // parseType(formatType(n)) returns n for every n from 1 to 8, and any other code throws.
        1 -> ModelRef(
            id = NUMBER_ATTR_TYPE_OBJECT_UUID,
            name = "forvalidation",
            emptyList()
        )

        2 -> ModelRef(
            id = STRING_ATTR_TYPE_OBJECT_UUID,
            name = "forvalidation",
            emptyList()
        )

        3 -> ModelRef(
            id = DATE_ATTR_TYPE_OBJECT_UUID,
            name = "forvalidation",
            emptyList()
        )

        4 -> ModelRef(
            id = TIME_ATTR_TYPE_OBJECT_UUID,
            name = "forvalidation",
            emptyList()
        )

        5 -> ModelRef(
            id = DATE_TIME_ATTR_TYPE_OBJECT_UUID,
            name = "forvalidation",
            emptyList()
        )

        6 -> ModelRef(
            id = TEXT_ATTR_TYPE_OBJECT_UUID,
            name = "forvalidation",
            emptyList()
        )

        7 -> ModelRef(
            id = FILE_ATTR_TYPE_OBJECT_UUID,
            name = "forvalidation",
            emptyList()
        )

        8 -> ModelRef(
            id = REF_ATTR_TYPE_OBJECT_UUID,
            name = "forvalidation",
            emptyList()
        )

        else -> throw IllegalArgumentException("$type is Illegal type")
    }

    /**
     * Writes every field under the same UUID key that toJournalRecord reads, so the result can be
     * fed back through it; the entity is fixed to ATTRIBUTE_CHANGE_LOG_ENTITY_UUID.
     */
    override fun toObjectInfo(journalRecord: AttributeChangingJournalRecord): ObjectInfo = ObjectInfo(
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
                false
            ),
            ENTITY_NAME_ATTRIBUTE_UUID to AttributeInfo(
                id = ENTITY_NAME_ATTRIBUTE_UUID,
                name = "forvalidation",
                type = 2,
                value = journalRecord.entityName,
                false
            ),
            OBJECT_ID_ATTRIBUTE_UUID to AttributeInfo(
                id = OBJECT_ID_ATTRIBUTE_UUID,
                name = "forvalidation",
                type = 2,
                value = journalRecord.objectId,
                false
            ),
            OBJECT_NAME_ATTRIBUTE_UUID to AttributeInfo(
                id = OBJECT_NAME_ATTRIBUTE_UUID,
                name = "forvalidation",
                type = 2,
                value = journalRecord.objectName,
                false
            ),
            ATTRIBUTE_SYNC_STATUS_ATTRIBUTE_UUID to AttributeInfo(
                id = ATTRIBUTE_SYNC_STATUS_ATTRIBUTE_UUID,
                name = "forvalidation",
                type = 8,
                value = (journalRecord.status)?.let {
                    // A null status writes a null value, which toJournalRecord reads back as a
                    // null status; otherwise only the id and name are kept, and the reader needs
                    // just the id.
                    ModelRef(
                        id = it.id,
                        name = it.name,
                        null
                    )
                },
                false
            ),
            ATTRIBUTE_ID_ATTRIBUTE_UUID to AttributeInfo(
                id = ATTRIBUTE_ID_ATTRIBUTE_UUID,
                name = "forvalidation",
                type = 2,
                value = journalRecord.attributeChange.attributeId,
                false
            ),
            ATTRIBUTE_NAME_ATTRIBUTE_UUID to AttributeInfo(
                id = ATTRIBUTE_NAME_ATTRIBUTE_UUID,
                name = "forvalidation",
                type = 2,
                value = journalRecord.attributeChange.attributeName,
                false
            ),

            // Old and new values are sent as text, formatted according to the attribute type
            OLD_ATTRIBUTE_VALUE_ATTRIBUTE_UUID to AttributeInfo(
                id = OLD_ATTRIBUTE_VALUE_ATTRIBUTE_UUID,
                name = "forvalidation",
                type = 6,
                value = valueToRecordValueConverter.format(
                    journalRecord.attributeChange.type,
                    journalRecord.attributeChange.oldValue
                ),
                false
            ),
            NEW_ATTRIBUTE_VALUE_ATTRIBUTE_UUID to AttributeInfo(
                id = NEW_ATTRIBUTE_VALUE_ATTRIBUTE_UUID,
                name = "forvalidation",
                type = 6,
                value = valueToRecordValueConverter.format(
                    journalRecord.attributeChange.type,
                    journalRecord.attributeChange.newValue
                ),
                false
            ),

            ATTRIBUTE_TYPE_ATTRIBUTE_UUID_INSTEAD_DEPRECATED to AttributeInfo(
                id = ATTRIBUTE_TYPE_ATTRIBUTE_UUID_INSTEAD_DEPRECATED,
                name = "forvalidation",
                type = 8,
                value = formatType(journalRecord.attributeChange.type),
                false
            ),
            DATE_TIME_ATTRIBUTE_SYNC_ATTRIBUTE_UUID to AttributeInfo(
                id = DATE_TIME_ATTRIBUTE_SYNC_ATTRIBUTE_UUID,
                name = "forvalidation",
                type = 5,
                value = journalRecord.syncDateTime?.toString(
                    "yyyy-MM-dd'T'HH:mm:ss"
                ),
                false
            )
        ),
        "",
        "",
        emptyList(),
        null
    )
}
