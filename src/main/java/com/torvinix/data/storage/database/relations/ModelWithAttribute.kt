/*
 * Room relation that loads a model row together with every pattern attribute row whose modelId
 * equals the model's id, and fills attributes after construction.
 */
package com.torvinix.data.storage.database.relations

import androidx.room.Embedded
import androidx.room.Relation
import com.torvinix.data.storage.database.entity.ModelToDatabase
import com.torvinix.data.storage.database.entity.PatternAttributeDatabase

data class ModelWithAttribute(
    @Embedded val model: ModelToDatabase
) {
    @Relation(parentColumn = "id", entityColumn = "modelId")
    lateinit var attributes: List<PatternAttributeDatabase>
}
