/*
 * Room table of pattern attributes keyed by entityId plus modelId; each row belongs to a
 * ModelToDatabase row, and deleting that row cascades to its attributes.
 */
package com.torvinix.data.storage.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import com.torvinix.data.models.Constraint

@Entity(
    primaryKeys = ["entityId", "modelId"],
    foreignKeys = [ForeignKey(entity = ModelToDatabase::class, parentColumns = ["id"], childColumns = ["modelId"],
        onDelete = ForeignKey.CASCADE)],
    indices = [Index("modelId")]
)
data class PatternAttributeDatabase(
    val entityId: String,
    val modelId: String,
    val type: Int,
    val name: String,
    val constraints: List<Constraint>?
)
