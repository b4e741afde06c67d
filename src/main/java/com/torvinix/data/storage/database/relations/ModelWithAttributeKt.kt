/*
 * Turns pattern attribute rows into a map keyed by entityId. When two rows share an entityId,
 * toMap keeps the pattern built from the later row.
 */
@file:JvmName("ModelWithAttributeKt")

package com.torvinix.data.storage.database.relations

import com.torvinix.data.storage.database.entity.PatternAttributeDatabase
import com.torvinix.domain.entity.AttributeEntityPattern

val List<PatternAttributeDatabase>.entities
    get() = map {
        it.entityId to AttributeEntityPattern(it.entityId, it.type, it.name)
    }.toMap()
