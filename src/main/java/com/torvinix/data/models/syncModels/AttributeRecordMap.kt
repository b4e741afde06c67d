package com.torvinix.data.models.syncModels

import com.torvinix.data.service.synchronization.dischargers.RecordEntry
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

/**
 * Maps an (objectId, attributeId) pair to its RecordEntry; backed by a ConcurrentHashMap for
 * shared use.
 */
class AttributeRecordMap @Inject constructor() {
    private var recordMap = ConcurrentHashMap<Pair<String, String?>, RecordEntry>()

    fun put(key: Pair<String, String?>, record: RecordEntry) {
        recordMap[key] = record
    }

    /**
     * A null attributeId matches the object-level entry stored with a null attribute id.
     */
    fun getRecordByObjectIdAndAttributeId(objectId: String, attributeId: String?): RecordEntry? {
        return recordMap[objectId to attributeId]
    }

    // Re-keys every entry whose object id is oldId to newId, keeping the attribute id.
    fun changeIds(oldId: String, newId: String) {
        // Removing through the iterator is allowed during ConcurrentHashMap iteration; re-inserted
        // keys may or may not be seen again.
        val iterator = recordMap.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key.first == oldId) {
                iterator.remove()
                recordMap[newId to entry.key.second] = entry.value
            }
        }
    }

    /**
     * Live view of the map; removals through it change the map.
     */
    val entries: MutableSet<MutableMap.MutableEntry<Pair<String, String?>, RecordEntry>>
        get() = recordMap.entries
}
