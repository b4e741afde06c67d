/*
 * Writes objects fetched from the server into the local database, using the mapper to turn them
 * into objects with their attributes. It also reads back only those file attributes that carry a
 * file value.
 */
package com.torvinix.data.storage.database.repository.synchronization

import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.models.searchModels.Parent
import com.torvinix.data.models.searchModels.SearchObjectResultList
import com.torvinix.data.storage.database.DatabaseObjectMapper
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import javax.inject.Inject
import kotlin.math.min

class DatabaseSyncObjectRepository @Inject constructor(
    private val objectDao: ObjectDao,
    private val mapper: DatabaseObjectMapper,
    private val schedulers: SchedulersProvider
) {

    fun saveServerObject(objectInfo: ObjectInfo, parent: Parent?): Completable {
        // Mapping runs at call time, but the insert runs only when the returned Completable is
        // subscribed.
        val objectWithAttributes = mapper.toObjectWithAttributes(objectInfo, parent)
        return Completable.fromAction {
            objectDao.insertObjectWithAttributes(objectWithAttributes)
        }
    }

    fun saveSearchResult(objects: SearchObjectResultList): Completable {
        if (objects.total == 0) return Completable.complete()
        val list = objects.result
            .map { mapper.toObjectWithAttributes(it.objectInfo, it.parent) }
            .toMutableList()

        // Splits the mapped list into up to four slices that are inserted in parallel on the io
        // scheduler, and the last slice takes the remainder. For total 10: threadCount 4 and part
        // 2 give slices [0,2), [2,4), [4,6) and [6,10). For total 3 there are three slices of one.
        val threadCount = min(objects.total, 4)
        val part = objects.total / threadCount
        val objectsToSave = mutableListOf<List<ObjectWithAttributeInfo>>()
        for (i in 0 until threadCount) {
            val partList = if (i != threadCount - 1) {
                list.subList(i * part, (i + 1) * part)
            } else {
                list.subList(i * part, objects.total)
            }
            objectsToSave.add(partList)
        }

        // Completes once every slice has been inserted, and an error from any insert fails the
        // Completable.
        return Flowable.fromIterable(objectsToSave)
            .parallel(threadCount)
            .runOn(schedulers.io())
            .map { objectDao.insertObjectsWithAttributes(it) }
            .sequential()
            .ignoreElements()
    }

    fun getFilesInfo(): Single<List<AttributeInfoEntity>> = objectDao
        .getFilesInfo()
        .map { it.filter { e -> e.valueFile != null } }
}
