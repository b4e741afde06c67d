/*
 * Converts objects between the search-model form (ObjectInfo, AttributeInfo) and the database form
 * (ObjectEntity, AttributeInfoEntity, ObjectWithAttributeInfo). Writing builds the ObjectEntity
 * first and then attaches attribute rows, each carrying the created or updated flag the caller
 * passed in. Reading takes each attribute's value from the field its numeric type code selects. A
 * ClassCastException during that read becomes AttributeTypeCastException. Timestamps are not
 * stored, so every ObjectInfo built here gets the current time.
 */
package com.torvinix.data.storage.database.implementation

import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.EntityInfo
import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.models.searchModels.Parent
import com.torvinix.data.storage.database.DatabaseObjectMapper
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.exception.AttributeTypeCastException
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo

import javax.inject.Inject

/**
 * Open, so it can be subclassed; it holds no state, so one instance can serve any number of calls.
 */
open class DatabaseObjectMapperImpl @Inject constructor() : DatabaseObjectMapper {

    /**
     * parentId stays null when no parent is given; attributes are not copied here but by
     * getAttributeInfoEntities.
     */
    override fun toObjectEntity(objectInfo: ObjectInfo, parent: Parent?, created: Boolean): ObjectEntity {
        return ObjectEntity(
            id = objectInfo.id,
            name = objectInfo.name,
            parentId = parent?.id,
            entityId = objectInfo.entity.id,
            created = created,
        )
    }

    override fun toObjectWithAttributes(
        objectInfo: ObjectInfo,
        parent: Parent?,
        updated: Boolean,
        created: Boolean
    ): ObjectWithAttributeInfo =
        ObjectWithAttributeInfo(
            toObjectEntity(objectInfo, parent, created)
        ).apply {
            // Assigned after construction because ObjectWithAttributeInfo is built from the
            // ObjectEntity alone.
            this.attributes = getAttributeInfoEntities(objectInfo, updated)
        }

    /**
     * Iterates the map's values only: the keys are ignored and objectId comes from objectInfo.id.
     * Every row gets the same updated flag, so updated = true marks all attributes of the object
     * as updated.
     */
    private fun getAttributeInfoEntities(objectInfo: ObjectInfo, updated: Boolean): List<AttributeInfoEntity> =
        objectInfo.attributes.map {
            val attributeInfo = it.value
            // The value is handed over through setValue after construction rather than as a
            // constructor argument.
            AttributeInfoEntity(
                attributeId = attributeInfo.id,
                objectId = objectInfo.id,
                name = attributeInfo.name,
                type = attributeInfo.type,
                updated = updated
            ).also {attributeInfoEntity ->
                attributeInfoEntity.setValue(attributeInfo.value)
            }
        }

    /**
     * Uses only the stored row's name and entityId: no attributes, empty modification date, empty
     * model links, a fresh timestamp, and parentId is not passed.
     */
    override fun toCreateObject(
        objectEntity: ObjectEntity,
    ): ObjectInfo = ObjectInfo(
        id = "00000000-0000-0000-0000-000000000000",
        name = objectEntity.name,
        entity = EntityInfo(
            objectEntity.entityId,
            "forvalidation"
        ),
        attributes = emptyMap(),
        timeStamp = System.currentTimeMillis().toString(),
        modificationDate = "",
        modelLinks = mutableListOf()
    )

    /**
     * Joins the stored object row with its attributes turned into a map; the entity name and
     * modification date are left empty and model links start as an empty mutable list.
     */
    override fun toObjectInfo(objectWithAttributeInfo: ObjectWithAttributeInfo): ObjectInfo {
        // Converted before the with block, inside which this refers to the ObjectEntity.
        val attributes = convertToAttributeInfo(objectWithAttributeInfo.attributes)
        with(objectWithAttributeInfo.objectEntity) {
            return ObjectInfo(
                id = this.id,
                name = this.name,
                entity = EntityInfo(this.entityId, ""),
                attributes = attributes,
                timeStamp = System.currentTimeMillis().toString(),
                modificationDate = "",
                modelLinks = mutableListOf(),
                parentId = parentId
            )
        }

    }

    /**
     * Unlike convertToAttributeInfo, it returns pairs keyed by objectId and keeps every entry in
     * input order, so rows from several objects can share one list without collapsing.
     */
    override fun toListObjectAttribute(attributeInfoEntities: List<AttributeInfoEntity>): List<Pair<String, AttributeInfo>> {
        return attributeInfoEntities.map { attributeEntity ->
            val objectId = attributeEntity.objectId
            val attributeId = attributeEntity.attributeId
            val name = attributeEntity.name
            val type = attributeEntity.type
            // The type code picks the value field: 1 number, 2 string, 3 date, 4 time, 5
            // date-time, 6 text, 7 file, 8 model reference, 9 and 10 both collection; any other
            // code, for example 0, yields an empty string.
            val value = try {
                when (attributeEntity.type) {
                    1 -> attributeEntity.valueNumber
                    2 -> attributeEntity.valueString
                    3 -> attributeEntity.valueDate
                    4 -> attributeEntity.valueTime
                    5 -> attributeEntity.valueDateTime
                    6 -> attributeEntity.valueText
                    7 -> attributeEntity.valueFile
                    8 -> attributeEntity.valueModelRef
                    9 -> attributeEntity.collection
                    10 -> attributeEntity.collection
                    else -> ""
                }
            } catch (e: ClassCastException) {
                // Any ClassCastException raised while reading the selected field surfaces as
                // AttributeTypeCastException with its fixed message.
                throw AttributeTypeCastException()
            }
            val updated = attributeEntity.updated
            objectId to AttributeInfo(attributeId, name, type, value, updated)
        }
    }

    /**
     * Same type-code selection as toListObjectAttribute, but the result is keyed by attributeId.
     */
    private fun convertToAttributeInfo(attributeInfoEntities: List<AttributeInfoEntity>): Map<String, AttributeInfo> {
        return attributeInfoEntities.map { attributeEntity ->
            val attributeId = attributeEntity.attributeId
            val name = attributeEntity.name
            val type = attributeEntity.type
            val value = try {
                when (attributeEntity.type) {
                    1 -> attributeEntity.valueNumber
                    2 -> attributeEntity.valueString
                    3 -> attributeEntity.valueDate
                    4 -> attributeEntity.valueTime
                    5 -> attributeEntity.valueDateTime
                    6 -> attributeEntity.valueText
                    7 -> attributeEntity.valueFile
                    8 -> attributeEntity.valueModelRef
                    9 -> attributeEntity.collection
                    10 -> attributeEntity.collection
                    else -> ""
                }
            } catch (e: ClassCastException) {
                throw AttributeTypeCastException()
            }
            val updated = attributeEntity.updated
            // toMap keeps the last pair for a repeated key: two rows with attributeId "a" leave
            // only the later one in the map.
            attributeId to AttributeInfo(attributeId, name, type, value, updated)
        }.toMap()
    }
}
