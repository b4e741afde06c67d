/*
 * Declares the mapping contract between the ObjectInfo search model and the object and attribute
 * rows. It goes one way to ObjectEntity or ObjectWithAttributeInfo for writing, and the other way
 * to ObjectInfo when reading.
 */
package com.torvinix.data.storage.database

import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.models.searchModels.Parent
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo

interface DatabaseObjectMapper {

    /**
     * The created flag defaults to false, so callers must pass true when storing an object that is
     * new on this side.
     */
    fun toObjectEntity(
            objectInfo: ObjectInfo,
            parent: Parent?,
            created: Boolean = false
    ): ObjectEntity

    fun toCreateObject(
            objectEntity: ObjectEntity
    ): ObjectInfo

    /**
     * The updated and created flags both default to false. Callers set them to record local
     * changes on the rows this builds.
     */
    fun toObjectWithAttributes(
            objectInfo: ObjectInfo,
            parent: Parent?,
            updated: Boolean = false,
            created: Boolean = false
    ): ObjectWithAttributeInfo

    fun toObjectInfo(
            objectWithAttributeInfo: ObjectWithAttributeInfo
    ): ObjectInfo

    /**
     * Each result pair carries a String key next to its AttributeInfo, and there is one pair for
     * each input entity.
     */
    fun toListObjectAttribute(
            attributeInfoEntities: List<AttributeInfoEntity>
    ): List<Pair<String, AttributeInfo>>
}
