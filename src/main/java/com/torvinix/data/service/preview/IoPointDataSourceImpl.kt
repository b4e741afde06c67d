/*
 * Supplies one IO point under creation. It maps the point from the database once, then keeps it in
 * a shared BehaviorRelay so later calls reuse the cached value.
 */
package com.torvinix.data.service.preview

import com.jakewharton.rxrelay2.BehaviorRelay
import com.torvinix.data.service.preview.creation.PointCreationMapper
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.repository.IoPointDataSource
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Observable
import javax.inject.Inject

class IoPointDataSourceImpl @Inject constructor(
    private val pointId: String,
    private val cache: BehaviorRelay<PointIoCreation>,
    private val objectDao: ObjectDao,
    private val mapper: PointCreationMapper,
    private val schedulers: SchedulersProvider
) : IoPointDataSource {

    /**
     * On a cache hit, emits the relay's current value once and completes, without touching the
     * database or the io scheduler.
     */
    override fun getPoint(): Observable<PointIoCreation> =
        if (cache.hasValue()) cache.firstElement().toObservable()
        else loadFromDb()

    /**
     * doOnNext stores the mapped point in the cache before downstream sees it. There is no
     * observeOn, so results arrive on the io thread.
     */
    private fun loadFromDb(): Observable<PointIoCreation> = objectDao.getObjectWithAttributesById(pointId)
        .map { mapper.toPoint(it) }
        .toObservable()
        .doOnNext(cache::accept)
        .subscribeOn(schedulers.io())
}
