package com.torvinix.data.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows link to their attribute by attributeId and fill AttributeInfoEntity.collection for types 9
 * and 10.
 */
@Entity(tableName = "item_collection")
data class CollectionItemEntity(
    @PrimaryKey
    @ColumnInfo(name = "item_id")
    val itemId: String,
    @ColumnInfo(name = "object_id")
    val objectId: String,
    @ColumnInfo(name = "refId")
    val refId: String,
    @ColumnInfo(name = "attribute_id")
    val attributeId: String,
    @ColumnInfo(name = "updated", defaultValue = "0")
    var updated: Boolean = false,
    @ColumnInfo(name = "deletedOnServer", defaultValue = "0")
    var deletedOnServer: Boolean = false
)
