/*
 * Names an IO point as "number - localized IO label - room number", saves the name locally and
 * emits a renamed copy. interceptPoint reads the stored object for its parent id, then
 * calculateName joins a per-parent sequence number with the room number. numberMap is shared
 * across calls on one instance, so a cached parent gets its next number without a server call.
 */
package com.torvinix.data.service.synchronization.intercepters

import com.torvinix.data.R
import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.IO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_NUMBER_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.stringValue
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.maxOrZero
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import javax.inject.Inject

class PointIoInterceptor @Inject constructor(
    private val objectDao: ObjectDao,
    private val api: ProtectedNetworkApi,
    private val resourceManager: ResourceManager
) {
    /**
     * Last number handed out per parent id; entries are only added or incremented, never removed.
     */
    private val numberMap = mutableMapOf<String, Int>()

    fun interceptPoint(obj: ObjectInfo): Single<ObjectInfo> {
        return objectDao.getObjectById(obj.id)
            .flatMap { calculateName(it.parentId, obj) }
    }

    private fun calculateName(parentId: String?, obj: ObjectInfo): Single<ObjectInfo> {
        // Both sources must succeed or nothing is saved; point number 3 and room "101" give "3 -
        // <IO label> - 101".
        return Single.zip(
            getNumberForPoint(parentId),
            getRoomNumber(obj.id),
            BiFunction<Int, String, String> { pointNumber, roomNumber ->
                "$pointNumber - ${resourceManager.getString(R.string.IO)} - $roomNumber"
            }
        ).doOnSuccess { objectDao.updateName(obj.id, it) }
            .map { obj.copy(name = it) }

    }


    /**
     * On a cache miss, sibling names "2 - IO - 5", "x-B" and "10-C" keep only the digits before
     * the first dash, giving 2 and 10, so the result is 11.
     */
    private fun getNumberForPoint(parentId: String?): Single<Int> {
        // A point without a parent always gets 1, and nothing is cached.
        if (parentId.isNullOrEmpty()) {
            return Single.just(1)
        }
        val number = numberMap[parentId]
        if (number != null) {
            numberMap[parentId] = number + 1 // update number value
            return Single.just(number + 1)
        }
        // next number after the highest numeric prefix among the sibling IO points
        return api.getChildren(parentId)
            .map { it.filter { it.entity.id == IO_POINT_ENTITY_UUID } }
            .map { it.map { it.name } }
            .map { it.map { it.substringBefore("-") } }
            .map { it.map { it.filter { it in '0'..'9' } } }
            .map { it.filter { it != "" } }
            .map { it.map { it.toInt() } }
            .map { it.maxOrZero() + 1 }
            .doOnSuccess { numberMap[parentId] = it }
    }

    /**
     * Follows the room reference to the room object and reads its number; the !! fails the Single
     * when the reference is missing.
     */
    private fun getRoomNumber(pointId: String): Single<String> {
        return objectDao.getObjectWithAttributesById(pointId)
            .map { it.attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId!! }
            .flatMap { (objectDao.getObjectWithAttributesById(it)) }
            .map { it.attrById(ROOM_NUMBER_ATTRIBUTE_UUID).stringValue() }
    }
}
