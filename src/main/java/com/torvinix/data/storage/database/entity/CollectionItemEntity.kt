/*
 * A Room row for one item of an attribute. It belongs to an attribute row through objectId plus
 * attributeId and points to another object through refId. Updating or deleting either parent
 * cascades to the item.
 */
package com.torvinix.data.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Both foreign key column sets are indexed, so cascades and lookups by parent can use the index.
 */
@Entity(
    tableName = "collectionItem",
    foreignKeys = [
        ForeignKey(entity = ObjectEntity::class, parentColumns = ["id"], childColumns = ["refId"],
            onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = AttributeInfoEntity::class, parentColumns = ["objectId", "attributeId"],
            childColumns = ["objectId", "attributeId"], onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index("objectId", "attributeId"), Index("refId")]
)
/**
 * updated and deletedOnServer default to false in Kotlin and to "0" in the column, so rows
 * inserted without them start unset.
 */
data class CollectionItemEntity(
    @PrimaryKey
    val itemId: String,
    val objectId: String,
    val refId: String,
    val attributeId: String,
    @ColumnInfo(name = "updated", defaultValue = "0")
    var updated: Boolean = false,
    @ColumnInfo(name = "deletedOnServer", defaultValue = "0")
    var deletedOnServer: Boolean = false
)
