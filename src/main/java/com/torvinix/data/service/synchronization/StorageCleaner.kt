/*
 * Wipes local storage when subscribed to: all attributes are deleted through ObjectDao, then all
 * objects, and the clearing is logged. Each subscription repeats the deletion.
 */
package com.torvinix.data.service.synchronization

import com.torvinix.data.storage.database.dao.ObjectDao

import io.reactivex.Completable

import javax.inject.Inject

import timber.log.Timber

class StorageCleaner @Inject constructor(
    private val objectDao: ObjectDao,
) {

    fun clearStorage(): Completable {
        return Completable.defer {
            Completable.fromAction {
                objectDao.deleteAllAttributes()
                objectDao.deleteAllObjects()

                Timber.e("Database cleared!")
            }
        }
    }
}
