/*
 * Room row keyed by id alone. The table name defaults to the class name.
 */
package com.torvinix.data.storage.database.entity

import androidx.room.Entity

@Entity(primaryKeys = ["id"])
data class ModelToDatabase(
    val id: String,
    val name: String,
    val level: Int,
    val icon: String,
    val parent: String?
)
