/*
 * Finds or creates the RO data object tied to the injected room, then passes it to
 * RoDataAttributeSaver to add a measure or recompute after a delete. getRoomRoDataOrCreate reads
 * the room's name, queries RO data objects that reference the room, and either reuses one or
 * builds one with createRoData. Both update methods therefore act on a stored record. Creation
 * runs inside a map, so the insert happens only when the Single is subscribed.
 */
package com.torvinix.data.service.preview.provider

import com.torvinix.data.R
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.preview.ro.RoDataAttributeSaver
import com.torvinix.data.service.uuids.DATE_TIME_FROM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_DATA_ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_FOR_ROOMS_FOLDER_OBJECT_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.list.RoomInfo

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import java.util.UUID

import javax.inject.Inject

import org.joda.time.DateTime

class RoomRoDataProvider @Inject constructor(
    private val objectDao: ObjectDao,
    private val roDataAttributeSaver: RoDataAttributeSaver,
    @RoomInfoQualifier private val roomInfo: RoomInfo,
    private val resourceManager: ResourceManager
) {

    /**
     * Finds objects of the RO data room entity whose room attribute references this room's uuid.
     * The list may be empty.
     */
    private fun getAllRoomRoData(): Single<List<ObjectWithAttributeInfo>> {
        return objectDao
            .getObjectsOfTypeListReferencedTo(
                entityIds = listOf(RO_DATA_ROOM_ENTITY_UUID),
                attrRefIds = listOf(ROOM_ATTRIBUTE_UUID),
                referencedIds = listOf(roomInfo.uuid)
            )
    }

    /**
     * The room name is read first because a new record's name is built from it. Entries whose
     * created is null also qualify, since only false is skipped.
     */
    fun getRoomRoDataOrCreate(): Single<ObjectWithAttributeInfo> {
        return objectDao.getObjectById(roomInfo.uuid)
            .map { it.name }
            .flatMap { roomObjectName ->
                getAllRoomRoData()
                    .map { list ->
                        // Reuse the first created RO data of the room, otherwise make a new one
                        list.firstOrNull { it.objectEntity.created != false } ?: createRoData(roomObjectName)
                    }
            }
    }

    fun recomputeRoDataAfterDelete(): Completable {
        // defer builds the lookup at each subscription, so every call reads the database again
        // instead of using a result fixed at call time.
        return Completable.defer {
            getRoomRoDataOrCreate()
                .flatMapCompletable { roDataAttributeSaver.recomputeRoDataAfterDelete(it) }
        }
    }

    fun recountRoomRoData(measure: PointMeasure): Observable<PointMeasure> {
        return Observable.defer {
            getRoomRoDataOrCreate()
                .flatMapObservable { roDataAttributeSaver.addMeasureToRoData(measure, it) }
        }
    }


    // Builds the RO data object for the room and stores it in the database
    private fun createRoData(roomObjectName: String): ObjectWithAttributeInfo {
        val roDataUuid = UUID.randomUUID().toString()
        // The name is the localized roomRo string, a space, then the room name, e.g. "<roomRo>
        // Kitchen".
        val roDataName = resourceManager.getString(R.string.roomRo) + " " + roomObjectName
        val roDataRoomEntityUuid = RO_DATA_ROOM_ENTITY_UUID
        val roForRoomsFolderObjectUuid = RO_FOR_ROOMS_FOLDER_OBJECT_UUID
        // created = true lets later lookups choose this record for reuse.
        val roDataObject = ObjectEntity(roDataUuid, roDataName, roForRoomsFolderObjectUuid, roDataRoomEntityUuid, created = true)
        val roDataObjectWithAttributes = ObjectWithAttributeInfo(roDataObject).apply {
            attributes = mutableListOf()
            // The room reference is what lets getAllRoomRoData find this record next time.
            setAttribute(ROOM_ATTRIBUTE_UUID, 8, ModelRef(roomInfo.uuid, roomInfo.name, null))
            // The start time is stored to the second, with no zone offset.
            setAttribute(DATE_TIME_FROM_ATTRIBUTE_UUID, 5, DateTime.now().toString("yyyy-MM-dd\'T\'HH:mm:ss"))
        }
        // The insert runs synchronously on the thread the Single runs on. The same in-memory
        // object is returned without reading it back.
        objectDao.insertObjectWithAttributes(roDataObjectWithAttributes)
        return roDataObjectWithAttributes
    }

}
