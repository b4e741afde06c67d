/*
 * Saves a new RO point for the injected room and exposes the point-type and measure-type lists.
 * Before a save, a chain of folders is found or created under
 * RADIATION_SITUATION_FOLDER_OBJECT_UUID, one level at a time: building, then mark, then room,
 * then the points folder. The new point object is inserted under the last folder and, when an
 * issue is running, linked to that issue's collection. Folders are matched by name, entity and
 * parent, so repeated saves for the same room reuse the existing chain. The public methods
 * subscribe on the io scheduler and deliver on the ui scheduler.
 */
package com.torvinix.data.service.preview.creation

import com.torvinix.data.R
import com.torvinix.data.extension.withSideEffect
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.uuids.FOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.MEASURE_TYPES_RO_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.POINTS_RO_FOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.POINT_TYPES_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.RADIATION_IN_BUILDING_FOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.RADIATION_IN_ROOM_FOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.RADIATION_SITUATION_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.RO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.BUILDING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_NUMBER_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.exception.AttributeTypeCastException
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointRoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.repository.points.PointRoCreationRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.util.UUID
import javax.inject.Inject
import org.joda.time.DateTime

/**
 * The injected RoomInfo supplies uuid, markId and name, which are the only inputs that set the
 * folder names and the room reference written below.
 */
class PointRoCreationRepositoryImpl @Inject constructor(
    private val objectDao: ObjectDao,
    private val collectionRepository: CollectionRepository,
    private val issueExecutionProvider: IssueExecutionProvider,
    @RoomInfoQualifier
    private val room: RoomInfo,
    private val schedulers: SchedulersProvider,
    private val resourceManager: ResourceManager,
    private val creationMapper: PointCreationMapper
) : PointRoCreationRepository {

    /**
     * Each child object of the fixed point-types folder becomes a PointType with the same id and
     * name.
     */
    override fun pointTypes(): Observable<List<PointType>> =
        objectDao.getChildObjects(POINT_TYPES_FOLDER_OBJECT_UUID)
            .map { list -> list.map { PointType(it.id, it.name) } }
            .toObservable()
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())

    override fun measureTypes(): Observable<List<MeasureType>> =
        objectDao.getChildObjects(MEASURE_TYPES_RO_FOLDER_OBJECT_UUID)
            .map { list -> list.map { MeasureType(it.id, it.name) } }
            .toObservable()
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())

    /**
     * The filter runs isCreated on the io thread at subscription time. If a point with this uuid
     * already exists, the Maybe is empty and the Completable completes without inserting anything.
     */
    override fun savePoint(point: PointRoCreation): Completable =
        Single.just(point)
            .filter { objectDao.isCreated(point.uuid) == 0 }
            .flatMapCompletable { createPoint(point) }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())

    /**
     * The folder chain is resolved before the object is built, so the point's parentId is always
     * the points folder. The insert and the issue link run in one action, with the insert first.
     */
    private fun createPoint(point: PointRoCreation): Completable =
        getFolderIdOrCreate()
            .map { parentId -> createObjectWithAttributesForPoint(point, parentId) }
            .map { creationMapper.setAttributesPointRo(point, it) }
            .flatMapCompletable { Completable.fromAction { objectDao.insertObjectWithAttributes(it); attachToIssue(it) } }

    /**
     * The point is linked only when the issue provider holds a non-empty value. Otherwise it is
     * saved with no collection entry.
     */
    private fun attachToIssue(point: ObjectWithAttributeInfo) {
        if (issueExecutionProvider.value.notEmpty()) {
            // Type 10 is the code that the cast switch in updateRadiationInBuildingAttributes maps
            // to the collection field.
            collectionRepository.insertToCollection(
                objectId = issueExecutionProvider.value.issueId,
                attributeId = RO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID,
                type = 10,
                refId = point.objectEntity.id
            )
        }
    }

    /**
     * The name is the RO string resource, a dash and the current time in dd.MM.yyyy HH:mm.
     * Attributes start empty so that creationMapper can fill them in the next step.
     */
    private fun createObjectWithAttributesForPoint(point: PointRoCreation, parentId: String): ObjectWithAttributeInfo =
        ObjectWithAttributeInfo(
            ObjectEntity(
                id = point.uuid,
                name = resourceManager.getString(R.string.RO) + "-" + DateTime.now().toString("dd.MM.yyyy HH:mm"),
                parentId = parentId,
                entityId = RO_POINT_ENTITY_UUID,
                created = true
            )
        ).apply { attributes = listOf() }

    /**
     * Метод для определения id папки, в которую сохраняется новая точка.
     * Последовательно находит или создает иерархию папок:
     * здание -> отметка -> помещение -> папка точек
     *
     * @see getFolderIdOrCreate
     */
    private fun getFolderIdOrCreate(): Single<String> =
        getBuildingRadFolderOrCreate()
            .flatMap { getMarkRadFolderOrCreate(it) }
            .flatMap { getRoomRadFolderOrCreate(it) }
            .flatMap {
                // The last level uses the points-folder string as the name and
                // POINTS_RO_FOLDER_ENTITY_UUID as the entity, so it never matches the plain
                // folders above it.
                getFolderIdOrCreate(
                    parentId = it,
                    folderName = resourceManager.getString(R.string.pointsRoFolder),
                    entityId = POINTS_RO_FOLDER_ENTITY_UUID
                )
            }

    /**
     * If the room has no building attribute or no reference name, the folder name becomes an empty
     * string and that folder is still found or created. The resolved folder id is handed to
     * updateRadiationInBuildingAttributes through withSideEffect.
     */
    private fun getBuildingRadFolderOrCreate(): Single<String> =
        objectDao.getObjectWithAttributesById(room.uuid)
            .map { it.attrById(BUILDING_ATTRIBUTE_UUID)?.valueModelRef?.name ?: "" }
            .flatMap {
                getFolderIdOrCreate(
                    parentId = RADIATION_SITUATION_FOLDER_OBJECT_UUID,
                    folderName = it,
                    entityId = RADIATION_IN_BUILDING_FOLDER_ENTITY_UUID
                ).withSideEffect(
                    ::updateRadiationInBuildingAttributes
                )
            }

    /**
     * Type 8 is the code that the cast switch maps to valueModelRef. The room folder gets a
     * reference to the injected room, and this runs on every resolution, whether the folder was
     * found or created.
     */
    private fun updateRoomRadFolderAttributes(radFolderId: String) {
        val roomAttribute = AttributeInfoEntity(
            ROOM_ATTRIBUTE_UUID,
            radFolderId,
            "",
            8,
            updated = true
        ).setValue(ModelRef(room.uuid, room.name, listOf()))
        objectDao.insertAttribute(roomAttribute)
    }

    /**
     * Метод обновления атрибутов для папки - Радиационное состояние (в здании)
     * @param radiationInBuildingId - id папки Радиационное состояние (в здании)
     */
    private fun updateRadiationInBuildingAttributes(radiationInBuildingId: String) =
        objectDao.getObjectWithAttributesById(room.uuid)
            .flatMapCompletable { info ->
                val building = info.attrById(BUILDING_ATTRIBUTE_UUID)?.let { attr ->
                    try {
                        // The field is chosen by the attribute's type code, and the result is cast
                        // to ModelRef?. For example, type 8 yields valueModelRef, while an unknown
                        // type yields "".
                        when (attr.type) {
                            1 -> attr.valueNumber
                            2 -> attr.valueString
                            3 -> attr.valueDate
                            4 -> attr.valueTime
                            5 -> attr.valueDateTime
                            6 -> attr.valueText
                            7 -> attr.valueFile
                            8 -> attr.valueModelRef
                            9 -> attr.collection
                            10 -> attr.collection
                            else -> ""
                        } as ModelRef?
                    } catch (e: ClassCastException) {
                        // A value that is not a ModelRef fails the returned Completable with
                        // AttributeTypeCastException instead of a raw ClassCastException.
                        throw AttributeTypeCastException()
                    }
                }
                // When the room has no building attribute, building is null and that null is what
                // setValue receives.
                val buildingAttribute = AttributeInfoEntity(
                    BUILDING_ATTRIBUTE_UUID,
                    radiationInBuildingId,
                    "",
                    8,
                    updated = true
                ).setValue(building)
                Completable.fromAction { objectDao.insertAttribute(buildingAttribute) }
            }


    /**
     * The mark folder is named after the mark object's name and uses the default
     * FOLDER_ENTITY_UUID entity.
     */
    private fun getMarkRadFolderOrCreate(parentId: String): Single<String> =
        objectDao.getObjectById(room.markId)
            .map { it.name }
            .flatMap { getFolderIdOrCreate(parentId, it) }

    private fun getRoomRadFolderOrCreate(parentId: String): Single<String> =
        objectDao.getObjectWithAttributesById(room.uuid)
            .map { info ->
                val number = info.attrById(ROOM_NUMBER_ATTRIBUTE_UUID)?.valueString ?: ""
                // If the name attribute is missing, the room object's own name is used.
                val name = info.attrById(ROOM_NAME_ATTRIBUTE_UUID)?.valueString ?: info.objectEntity.name
                // Number "101" and name "Lab" give "101 (Lab)". A missing number gives " (Lab)".
                number + " (" + name + ")"
            }
            .flatMap { folderName ->
                getFolderIdOrCreate(
                    parentId = parentId,
                    folderName = folderName,
                    entityId = RADIATION_IN_ROOM_FOLDER_ENTITY_UUID
                ).doOnSuccess(::updateRoomRadFolderAttributes)
            }

    /**
     * The first id returned for this name, entity and parent is used, so duplicates resolve to
     * whichever the DAO lists first. Only an empty result leads to creation.
     */
    private fun getFolderIdOrCreate(
        parentId: String,
        folderName: String,
        entityId: String = FOLDER_ENTITY_UUID
    ): Single<String> =
        objectDao.getObjectIdsForNameAndEntityAndParent(folderName, entityId, parentId)
            .flattenAsFlowable { it }
            .firstElement()
            .switchIfEmpty(createFolder(folderName, parentId, entityId))

    /**
     * The callable is deferred, so even though switchIfEmpty builds this Single eagerly, the
     * insert only runs when the lookup is empty. Each call creates a fresh random UUID.
     */
    private fun createFolder(name: String, parentId: String, entityId: String): Single<String> =
        Single.fromCallable {
            ObjectEntity(UUID.randomUUID().toString(), name, parentId, entityId, created = true)
                .apply { objectDao.insert(this) }
                .id
        }
}
