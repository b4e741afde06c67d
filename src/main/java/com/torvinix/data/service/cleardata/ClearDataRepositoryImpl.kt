/*
 * Wipes local data and exposes a count of rooms with changes, running both on the io scheduler and
 * delivering on ui. clearData runs the storage cleaner first, and an error from it ends the chain
 * before either table delete.
 */
package com.torvinix.data.service.cleardata

import com.torvinix.data.service.synchronization.StorageCleaner
import com.torvinix.data.storage.database.dao.FileDao
import com.torvinix.data.storage.database.dao.MapUuidToIdDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.domain.repository.ClearDataRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Observable
import javax.inject.Inject

internal class ClearDataRepositoryImpl @Inject constructor(
    private val cleaner: StorageCleaner,
    val schedulersProvider: SchedulersProvider,
    private val fileDao: FileDao,
    private val uuidToIdDao: MapUuidToIdDao,
    private val objectDao: ObjectDao
) : ClearDataRepository {

    override fun clearData(): Completable {
        return cleaner.clearStorage()
            .andThen(Completable.fromAction {
                fileDao.deleteAll()
                uuidToIdDao.deleteAll()
            })
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
    }

    override fun loadChangedRoomCount(): Observable<Int> {
        return objectDao.getRoomsWithChanges()
            .toObservable()
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
    }
}
