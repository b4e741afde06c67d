/*
 * Rebinds an object to a stored model pattern: the entity takes the pattern model's id and name,
 * and attributes take names from the pattern.
 */
@file:JvmName("ObjectInfoKt")

package com.torvinix.data.models.searchModels

import com.torvinix.data.storage.database.relations.ModelWithAttribute

fun ObjectInfo.withPatternData(pattern: ModelWithAttribute): ObjectInfo {
    val mappedEntity = EntityInfo(pattern.model.id, pattern.model.name)

    val attributesEntities = this
        .attributes.map {
            // Takes the first pattern attribute whose entityId equals the key; with keys a1 and a2
            // and only a1 matched, just a1 remains, renamed.
            val attr = pattern.attributes.find { attribute -> attribute.entityId == it.key }
            return@map attr?.let { entity -> Pair(it.key, it.value.copy(name = entity.name)) }
        }
        .filterNotNull()

    val mappedAttributes = attributesEntities.associate {
        it.first to it.second
    }

    return this.copy(entity = mappedEntity, attributes = mappedAttributes)
}
