package com.torvinix.data.storage.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.torvinix.data.models.Constraint

/**
 * Keyed by entityId; constraints is nullable, and storing a List needs a Room type converter.
 */
@Entity(tableName = "pattern_attributes")
data class PatternAttributeDatabase(
    @PrimaryKey(autoGenerate = false)
    val entityId: String,
    val modelId: String,
    val type: Int,
    val name: String,
    val constraints: List<Constraint>?
)
