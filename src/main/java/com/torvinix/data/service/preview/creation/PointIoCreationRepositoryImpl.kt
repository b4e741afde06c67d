/*
 * Saves new IO points for the injected room as local objects, and lists the point types a user can
 * choose. Saving first checks whether the point's uuid already exists. If not, it walks a fixed
 * chain of folders (survey results, IO data, IO points, building, mark, room), creates any level
 * that is missing, and inserts the point under the last one. After insertion, the point is added
 * to the current issue's collection when an issue is active. Both public streams do their database
 * work on the io scheduler and deliver results on the ui scheduler.
 */
package com.torvinix.data.service.preview.creation

import com.torvinix.data.R
import com.torvinix.data.service.uuids.BUILDING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.FOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.POINT_IO_TYPES_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.RESULTS_OF_SURVEYS_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.ROOM_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_NUMBER_ATTRIBUTE_UUID
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.repository.points.PointIoCreationRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.util.UUID
import javax.inject.Inject
import org.joda.time.DateTime

/**
 * Every folder lookup uses the one room injected through the qualifier, so each instance serves a
 * single room.
 */
class PointIoCreationRepositoryImpl @Inject constructor(
    private val objectDao: ObjectDao,
    private val schedulers: SchedulersProvider,
    private val resourceManager: ResourceManager,
    private val creationMapper: PointCreationMapper,
    private val issueExecutionProvider: IssueExecutionProvider,
    private val collectionRepository: CollectionRepository,
    @RoomInfoQualifier private val room: RoomInfo
) : PointIoCreationRepository {

    /**
     * Point types are the direct children of the point-types folder object, each mapped to its id
     * and name.
     */
    override fun pointTypes(): Observable<List<PointType>> {
        return objectDao.getChildObjects(POINT_IO_TYPES_FOLDER_OBJECT_UUID)
            .map { it.map { obj -> PointType(obj.id, obj.name) } }
            .toObservable()
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    /**
     * The filter turns the Single into a Maybe. When isCreated reports a nonzero value, the stream
     * completes without creating anything, so saving the same uuid twice stores only one object.
     */
    override fun savePoint(point: PointIoCreation): Completable {
        return Single.just(point)
            .filter { objectDao.isCreated(it.uuid) == 0 }
            .flatMapCompletable {
                createPoint(point)
            }.subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    /**
     * Resolves the room's folder, builds the point object under it, lets the mapper fill in
     * attributes, then writes it and attaches it inside a single action.
     */
    private fun createPoint(point: PointIoCreation): Completable {
        return getFolderId()
            .map {
                createObjectWithAttributesForPoint(point, it)
            }
            .map { creationMapper.setAttributesPointIo(point, it) }
            .flatMapCompletable { item ->
                Completable.fromAction {
                    // The object is inserted before it is attached, so the collection entry refers
                    // to an object that is already stored.
                    objectDao.insertObjectWithAttributes(item)
                    attachToIssue(item)
                }
            }
    }

    private fun attachToIssue(point: ObjectWithAttributeInfo) {
        // When no issue is active, the point is stored without being added to any collection.
        if (issueExecutionProvider.value.notEmpty()) {
            collectionRepository.insertToCollection(
                objectId = issueExecutionProvider.value.issueId,
                attributeId = IO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID,
                type = 10,
                refId = point.objectEntity.id
            )
        }
    }

    /**
     * The name is the localized IO label, a hyphen, and the current time formatted as
     * day.month.year hour:minute. The attribute list starts empty for the mapper to fill.
     */
    private fun createObjectWithAttributesForPoint(point: PointIoCreation, parentId: String) =
        ObjectWithAttributeInfo(
            objectEntity = ObjectEntity(
                id = point.uuid,
                name = "${resourceManager.getString(R.string.IO)}-${DateTime.now()
                    .toString("dd.MM.yyyy HH:mm")}",
                parentId = parentId,
                created = true,
                entityId = IO_POINT_ENTITY_UUID
            )
        ).apply { attributes = emptyList() }

    // Walks the nested folder hierarchy for the room, creating any folder that is missing
    private fun getFolderId(): Single<String> {
        // Each step passes the resolved id on as the parent of the next lookup, so the order of
        // these calls sets the folder nesting.
        return Single.just(RESULTS_OF_SURVEYS_FOLDER_OBJECT_UUID)
            .flatMap { getFolderId(it, resourceManager.getString(R.string.ioDataFolder)) }
            .flatMap { getFolderId(it, resourceManager.getString(R.string.ioPointsFolder)) }
            .flatMap { getBuildingFolderId(it) }
            .flatMap { getMarkFolderId(it) }
            .flatMap { getRoomFolderId(it) }
    }

    /**
     * The building folder takes its name from the referenced value of the room's building
     * attribute.
     */
    private fun getBuildingFolderId(parentId: String): Single<String> {
        return objectDao.getObjectWithAttributesById(room.uuid)
            .map { it.attrById(BUILDING_ATTRIBUTE_UUID)?.valueModelRef?.name ?: "" }
            .flatMap { getFolderId(parentId, it) }
    }

    /**
     * The mark folder is named after the object that the room's markId points to.
     */
    private fun getMarkFolderId(parentId: String): Single<String> {
        return objectDao.getObjectById(room.markId)
            .map { it.name }
            .flatMap { getFolderId(parentId, it) }
    }

    private fun getRoomFolderId(parentId: String): Single<String> {
        return objectDao.getObjectWithAttributesById(room.uuid)
            .map {
                val code = it.attrById(ROOM_NUMBER_ATTRIBUTE_UUID)?.valueString ?: ""
                // For example, number 101 and name Lab produce the folder "101 (Lab)". Without a
                // name attribute, the room object's own name is used.
                val name = it.attrById(ROOM_NAME_ATTRIBUTE_UUID)?.valueString ?: it.objectEntity.name
                "$code ($name)"
            }
            .flatMap { getFolderId(parentId, it) }
    }

    /**
     * Folders are matched by name, entity and parent together. When several match, the first
     * returned id is used.
     */
    private fun getFolderId(parentId: String, folderName: String, entityId: String = FOLDER_ENTITY_UUID): Single<String> {
        return objectDao.getObjectIdsForNameAndEntityAndParent(folderName, entityId, parentId)
            .flattenAsFlowable { it }
            .firstElement()
            .switchIfEmpty(createFolder(folderName, parentId, entityId))
    }

    private fun createFolder(name: String, parentId: String, entityId: String): Single<String> {
        return Single.fromCallable {
            // A random UUID becomes the new folder's id, and that id is what the Single emits
            // after insertion.
            val folder = ObjectEntity(id = UUID.randomUUID().toString(),
                name = name,
                entityId = entityId,
                parentId = parentId,
                created = true)
            objectDao.insert(folder)
            return@fromCallable folder.id
        }
    }
}
