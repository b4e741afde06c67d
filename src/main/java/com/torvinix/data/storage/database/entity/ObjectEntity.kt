/*
 * Room table "objects" with one row per object, keyed by its string id; parentId may point at
 * another row's id, and every flag defaults to false.
 */
package com.torvinix.data.storage.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "objects")
data class ObjectEntity (
    @PrimaryKey val id: String,
    val name: String = "",
    var parentId: String? = null,
    val entityId: String = "",
    val reloadId: String? = "",
    val isCollectionObject: Boolean = false,
    val created: Boolean = false,
    val discharged: Boolean = false
)
