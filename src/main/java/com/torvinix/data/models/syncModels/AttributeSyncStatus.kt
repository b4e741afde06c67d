/*
 * Sync statuses, each tied to a string id constant. fromId maps an id back to its status through a
 * lookup map built once from all values.
 */
package com.torvinix.data.models.syncModels

import com.torvinix.data.service.uuids.CANCELED_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETED_FOR_ATTRIBUTE_OBJECT_UUID
import com.torvinix.data.service.uuids.PENDING_FOR_ATTRIBUTE_OBJECT_UUID
import com.torvinix.data.service.uuids.PROCESS_FOR_ATTRIBUTE_OBJECT_UUID

enum class AttributeSyncStatus(val id: String) {
    Canceled(CANCELED_OBJECT_UUID),

    Process(PROCESS_FOR_ATTRIBUTE_OBJECT_UUID),

    Pending(PENDING_FOR_ATTRIBUTE_OBJECT_UUID),

    Completed(COMPLETED_FOR_ATTRIBUTE_OBJECT_UUID);

    companion object {
        private val map = AttributeSyncStatus.values().associateBy(AttributeSyncStatus::id)
        /**
         * Returns null for a null or unknown id.
         */
        fun fromId(type: String?) = map[type]
    }
}
