/*
 * Room row for a file, keyed by id, attributeId and objectId together, so one id can repeat.
 */
package com.torvinix.data.storage.database.entity

import androidx.room.Entity

@Entity(tableName = "file", primaryKeys = ["id", "attributeId", "objectId"])
data class FileEntry (
    val id: String,
    val extension: String,
    val hash: String?,
    val attributeId: String,
    val objectId: String,
    val mediaType: String,
)
