/*
 * Room table mapping each integer elementId, the primary key, to an object UUID, so several
 * elementIds can share one UUID.
 */
package com.torvinix.data.storage.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.torvinix.data.service.uuids.ROOM_ENTITY_UUID

@Entity(tableName = "map_uuid_to_id")
data class ObjectIdToElementIdRelationEntity(
    val objectUuid: String,
    @PrimaryKey(autoGenerate = false)
    val elementId: Int,
    val entityId: String = ROOM_ENTITY_UUID
)
