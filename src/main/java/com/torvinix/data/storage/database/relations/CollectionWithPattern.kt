/*
 * Room relation that pairs one collection item row with the pattern attribute row whose entityId
 * equals the item's attributeId column.
 */
package com.torvinix.data.storage.database.relations

import androidx.room.Embedded
import androidx.room.Relation
import com.torvinix.data.storage.database.entity.CollectionItemEntity
import com.torvinix.data.storage.database.entity.PatternAttributeDatabase

data class CollectionWithPattern(
    @Embedded val item: CollectionItemEntity,

    @Relation(parentColumn = "attributeId", entityColumn = "entityId")
    val attribute: PatternAttributeDatabase
)
