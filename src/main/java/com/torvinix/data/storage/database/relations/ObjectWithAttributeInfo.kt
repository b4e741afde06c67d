/*
 * Room relation that wraps an object row with its attribute-value rows and adds helpers to read a
 * typed value or set a value in memory. Room fills attributes after construction, and newObject
 * fills it with an empty list. attributesSafe lets lookups and setAttribute work before either has
 * happened. Attributes that are added or changed carry updated = true.
 */
package com.torvinix.data.storage.database.relations

import androidx.room.Embedded
import androidx.room.Relation
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.exception.AttributeTypeCastException
import java.util.UUID

data class ObjectWithAttributeInfo(
    @Embedded val objectEntity: ObjectEntity
) {
    @Relation(parentColumn = "id", entityColumn = "objectId")
    lateinit var attributes: List<AttributeInfoEntity>

    /**
     * Picks the value column by attr.type and casts it to T. Because T is reified, a mismatch such
     * as T = String for a type 1 number becomes AttributeTypeCastException. Returns null when no
     * attribute has that id. It reads attributes directly, so attributes must already be set.
     */
    inline fun <reified T> getDataTypeForAttrId(entityUUID: String): T? {
        val attr = attributes.find { it.attributeId == entityUUID } ?: return null

        return try {
            when (attr.type) {
                1 -> attr.valueNumber
                2 -> attr.valueString
                3 -> attr.valueDate
                4 -> attr.valueTime
                5 -> attr.valueDateTime
                6 -> attr.valueText
                7 -> attr.valueFile
                8 -> attr.valueModelRef
                // Types 9 and 10 both read the collection column.
                9 -> attr.collection
                10 -> attr.collection
                else -> ""
            } as T?
        } catch (e: ClassCastException) {
            throw AttributeTypeCastException()
        }
    }

    private val attributesSafe
        get() = if (::attributes.isInitialized) {
            attributes
        } else {
            emptyList()
        }

    /**
     * An existing attribute is changed in place. Otherwise a new row is appended in a fresh list,
     * which also initializes attributes. Returns this so calls can be chained.
     */
    fun setAttribute(attrId: String, attrType: Int, attrValue: Any?): ObjectWithAttributeInfo {
        if (attrById(attrId) != null) {
            attrById(attrId)?.updated = true
            attrById(attrId)?.setValue(attrValue)
        } else {
            val currentAttributes = this.attributesSafe
            val entity = this.createAttribute(attrId, attrType)
            entity.setValue(attrValue)

            attributes = currentAttributes.plus(element = entity)
        }

        return this
    }

    fun attrById(attributeId: String) =
        this.attributesSafe.find { it.attributeId == attributeId }

    companion object {
        fun newObject(
            name: String,
            entityId: String,
            parent: String? = null,
            isCollectionObject: Boolean = false,
            id: String? = null
        ): ObjectWithAttributeInfo {
            // A caller-supplied id is kept; otherwise a random UUID string is used.
            val newId = id ?: UUID.randomUUID().toString()

            return ObjectWithAttributeInfo(
                ObjectEntity(
                    newId,
                    name,
                    parent,
                    entityId,
                    null,
                    isCollectionObject,
                    true,
                    false
                )
            ).apply {
                attributes = emptyList()
            }
        }
    }

    /**
     * The constructor only yields component1, so this exposes attributes as the second
     * destructuring component.
     */
    operator fun component2(): List<AttributeInfoEntity> = attributes
}
