/*
 * Lists and deletes the photos attached to the room injected through RoomInfoQualifier. getPhotos
 * asks ObjectDao for the objects of three entity types whose room attribute references that room,
 * then loads each one's photo collection. It sorts the photos newest first and maps them to
 * RoomPhoto on the io scheduler, delivering the result on the ui scheduler. deletePhoto removes
 * the stored file through FileProvider before it deletes the database row.
 */
package com.torvinix.data.service.room.photo

import com.torvinix.data.service.uuids.COMMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PHOTO_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_PHOTO_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_DATA_ENTITY_UUID
import com.torvinix.data.service.uuids.PRELIMINARY_SURVEY_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_DATA_ROOM_ENTITY_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.repository.synchronization.FileProvider
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.detail.photo.RoomPhoto
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.repository.PhotoRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Observable
import org.joda.time.DateTime
import timber.log.Timber
import javax.inject.Inject

internal class PhotoRepositoryImpl @Inject constructor(
        private val scheduler: SchedulersProvider,
        private val objectDao: ObjectDao,
        private val fileProvider: FileProvider,
        @RoomInfoQualifier
        private val roomInfo: RoomInfo
) : PhotoRepository {

    /**
     * Emits a single list, and only after getAllPhotos completes, because both sorted and toList
     * wait for the whole stream. Each object's attributes are logged at error level along the way.
     */
    override fun getPhotos(): Observable<List<RoomPhoto>> =
            getAllPhotos()
                    .doOnNext {
                        Timber.e(it.attributes.toString())
                    }

                    .map {
                        it.toRoomPhoto()
                    }
                    .toList()
                    .toObservable()
                    .subscribeOn(scheduler.io())
                    .observeOn(scheduler.ui())

    /**
     * Missing attributes never fail the mapping: with no comment attribute the comment is empty,
     * and with no photo file the path is empty. The photo is editable only while
     * objectEntity.created is false.
     */
    private fun ObjectWithAttributeInfo.toRoomPhoto(): RoomPhoto {
        val comment = attrById(COMMENT_ATTRIBUTE_UUID)?.valueText ?: ""
        val canEdit = !this.objectEntity.created

        val photoPath = attrById(PHOTO_ATTRIBUTE_UUID)?.valueFile?.let {
            fileProvider.getFileWithIdAndExtension(
                    id = it.id,
                    extension = it.extension
            ).absolutePath
        } ?: ""

        return RoomPhoto(objectEntity.id, photoPath, comment, canEdit)
    }

    /**
     * Each matching room-data object is expanded into the objects of its room-photo collection.
     * For example, two referencing objects with three photos each yield six photos.
     */
    private fun getAllPhotos() =
            objectDao.getObjectsOfTypeListReferencedTo(
                    entityIds = listOf(
                            RO_DATA_ROOM_ENTITY_UUID,
                            PRELIMINARY_SURVEY_ENTITY_UUID,
                            IO_DATA_ENTITY_UUID
                    ),
                    attrRefIds = listOf(ROOM_ATTRIBUTE_UUID),
                    referencedIds = listOf(roomInfo.uuid)
            )
                    .flattenAsObservable { it }

                    .flatMapSingle { objectDao.getCollectionObjects(it.objectEntity.id, ROOM_PHOTO_ATTRIBUTE_UUID) }
                    .flatMapIterable { it }
                    .sorted(
                            compareByDescending {
                                // Any throw from the lookup or from DateTime.parse gives a null
                                // key. compareByDescending places null keys after every dated
                                // photo, so such photos sort last instead of ending the stream.
                                try {
                                    with(it) {
                                        DateTime.parse(attrById(DATE_TIME_ATTRIBUTE_UUID)?.valueDateTime)
                                    }
                                } catch (e: Throwable) {
                                    null
                                }
                            }

                    )

    /**
     * The database row is deleted in doOnComplete, and deleteFileOfPhoto turns its errors into
     * completion. So the row is removed even when the object lookup or the file deletion fails.
     */
    override fun deletePhoto(id: String): Completable = deleteFileOfPhoto(id)
            .doOnComplete { objectDao.deleteById(id) }
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())

    /**
     * When the object has no photo file, the !! throws inside map. That error is logged and then
     * swallowed by onErrorComplete, like any other error here.
     */
    private fun deleteFileOfPhoto(id: String): Completable {
        return objectDao.getObjectWithAttributesById(id)
                .map { it.attrById(PHOTO_ATTRIBUTE_UUID)?.valueFile!! }
                .doOnSuccess { fileProvider.deleteFile(it.id, it.extension) }
                .doOnError { Timber.e(it) }
                .ignoreElement()
                .onErrorComplete()
    }
}
