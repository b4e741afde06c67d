/*
 * Serves point-IO editing: it lists point types from the child objects of a fixed folder object
 * and relays the point being edited from its data source. It also saves edits back to that
 * object's stored attributes. Saving first maps the edited point onto the stored object through
 * the creation mapper, then writes the result.
 */
package com.torvinix.data.service.preview

import com.torvinix.data.service.preview.creation.PointCreationMapper
import com.torvinix.data.service.uuids.POINT_IO_TYPES_FOLDER_OBJECT_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType
import com.torvinix.domain.repository.IoPointDataSource
import com.torvinix.domain.repository.points.EditPointIoRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Observable
import javax.inject.Inject

class EditPointIoRepositoryImpl @Inject constructor(
    internal val objectDao: ObjectDao,
    private val pointIoPointDataSource: IoPointDataSource,
    private val schedulers: SchedulersProvider,
    private val mapper : PointCreationMapper
): EditPointIoRepository {
    /**
     * Each child object becomes a PointType carrying its id and name, in the order the DAO returns
     * them.
     */
    override fun getPointTypes(): Observable<List<PointType>> = objectDao
        .getChildObjects(POINT_IO_TYPES_FOLDER_OBJECT_UUID)
        .map { types -> types.map { type -> PointType(type.id, type.name) } }
        .toObservable()

        .subscribeOn(schedulers.io())
        .observeOn(schedulers.ui())

    /**
     * Only the delivery thread is set here, so the data source decides which thread does the work.
     */
    override fun getPoint(): Observable<PointIoCreation> = pointIoPointDataSource
        .getPoint()
        .observeOn(schedulers.ui())


    // Only attributes marked as updated are written back
    override fun savePoint(point: PointIoCreation): Completable = objectDao
        .getObjectWithAttributesById(point.uuid)
        .map { mapper.setAttributesPointIo(point, it).attributes }
        .map { attrs -> attrs.filter { attr -> attr.updated } }
        .flatMapCompletable { attrs -> Completable.fromAction { objectDao.insertAttributes(attrs) } }

        .subscribeOn(schedulers.io())
        .observeOn(schedulers.ui())

}
