/*
 * Slim record of object id, type and attribute id, built from stored attribute entities.
 */
package com.torvinix.data.models.searchModels

import com.torvinix.data.storage.database.entity.AttributeInfoEntity

data class CollectionInfo(
    val objectId: String,
    val type: Int,
    val attributeId: String
) {
    companion object {
        /**
         * Maps one to one and keeps the input order, so an empty list gives an empty list.
         */
        fun fromAttributeList(attrList: List<AttributeInfoEntity>): List<CollectionInfo> =
             attrList.map { CollectionInfo(objectId = it.objectId, type = it.type, attributeId = it.attributeId) }
    }
}
