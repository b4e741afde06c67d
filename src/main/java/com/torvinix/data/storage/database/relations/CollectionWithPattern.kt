package com.torvinix.data.storage.database.relations

import com.torvinix.data.storage.database.entity.CollectionItemEntity
import com.torvinix.data.storage.database.entity.PatternAttributeDatabase

/**
 * Pairs one collection item with one pattern attribute; both are required.
 */
data class CollectionWithPattern(
    val item: CollectionItemEntity,

    val attribute: PatternAttributeDatabase
)
