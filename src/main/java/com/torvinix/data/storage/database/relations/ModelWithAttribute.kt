package com.torvinix.data.storage.database.relations

import com.torvinix.data.storage.database.entity.ModelToDatabase
import com.torvinix.data.storage.database.entity.PatternAttributeDatabase

/**
 * Attributes are filled in after construction and must be assigned before any read.
 */
data class ModelWithAttribute(
    val model: ModelToDatabase
) {
    lateinit var attributes: List<PatternAttributeDatabase>
}
