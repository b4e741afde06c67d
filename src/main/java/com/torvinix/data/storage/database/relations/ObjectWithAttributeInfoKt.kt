/*
 * Extension helpers: id reads the embedded object's id, and createAttribute builds an attribute
 * row bound to that object, with null in its third field and updated set to true.
 */
@file:JvmName("ObjectWithAttributeInfoKt")

package com.torvinix.data.storage.database.relations

import com.torvinix.data.storage.database.entity.AttributeInfoEntity

val ObjectWithAttributeInfo.id: String
    get() = objectEntity.id

fun ObjectWithAttributeInfo.createAttribute(
    attrId: String,
    attrType: Int
) = AttributeInfoEntity(
    attrId,
    objectEntity.id,
    null,
    attrType,
    updated = true
)
