/*
 * Loads a room's 3D survey points and the path of its 3D model file from the local object
 * database, and keeps relays for the selected point, the edited point and the set of measured
 * changes. Points flow through getPointObjects, which loads the point objects that reference the
 * room for the current survey type. getPointWithRulers then resolves each point's anchor-line
 * references before mapping. Last, checkIssueContext flags the points listed in the current
 * issue's RO or IO survey collections. Public chains run on the io scheduler and deliver on ui,
 * except hasChangesOnPreo, which only sets the delivery scheduler.
 */
package com.torvinix.data.service.preview

import com.jakewharton.rxrelay2.BehaviorRelay
import com.torvinix.data.extension.filterPointType
import com.torvinix.data.models.MediaInfo
import com.torvinix.data.models.idOrEmpty
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.models.searchModels.idOrEmpty
import com.torvinix.data.service.preview.mapper.PointMapper
import com.torvinix.data.service.preview.provider.EditedPointProvider
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.room.NotSavedChangesHolder
import com.torvinix.data.service.room.PreoTaskRepository
import com.torvinix.data.service.uuids.ANCHOR_LINES_OF_RO_IO_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CCI_FILE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_3D_FILE_ENTITY_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.exception.AttributeTypeCastException
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.toothpick.qualifier.FilesDir
import com.torvinix.data.toothpick.qualifier.MeasureChangesQualifier
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.detail.drawing.ObservableWrapper
import com.torvinix.domain.entity.rooms.detail.room3d.points.SelectedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.PointWithCoordinates
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.entity.rooms.model3D.ModelRoom3D
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import com.torvinix.domain.repository.Room3dRepository
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File
import javax.inject.Inject
import timber.log.Timber

/**
 * Gets one RoomInfo and one files directory at construction, so every query here is scoped to that
 * single room.
 */
class Room3dRepositoryImpl @Inject constructor(
    private val objectDao: ObjectDao,
    private val schedulers: SchedulersProvider,
    private val editedPointProvider: EditedPointProvider,
    @FilesDir private val filePath: String,
    @RoomInfoQualifier private val roomInfo: RoomInfo,
    private val issueExecutionProvider: IssueExecutionProvider,
    private val surveyTypeFilterProvider: SurveyTypeFilterProvider,
    private val pointMapper: PointMapper,
    private val notSavedChangesHolder: NotSavedChangesHolder,
    private val preoTaskRepository: PreoTaskRepository,
    @MeasureChangesQualifier private val measureChanges: ObservableWrapper<String>
) : Room3dRepository {

    /**
     * A BehaviorRelay replays its last value to new subscribers and never terminates, and hide()
     * keeps consumers from pushing values into it.
     */
    private val selectedPointModel: BehaviorRelay<String> = BehaviorRelay.create()
    override val selectedPoint = selectedPointModel.hide()

    private val editedPointModel: BehaviorRelay<SelectedPoint> = BehaviorRelay.create()
    override val editedPoint = editedPointModel.hide()

    private val isMeasureChangesInList: BehaviorRelay<Set<String>> = BehaviorRelay.create()
    override val measureChangesInList = isMeasureChangesInList.hide()


    override fun selectPoint(pointId: String) = selectedPointModel.accept(pointId)

    /**
     * The provider is set before the relay emits, so a subscriber reacting to the emission already
     * finds the same point in editedPointProvider.
     */
    override fun editPoint(point: SelectedPoint) {
        editedPointProvider.point = point
        editedPointModel.accept(point)
    }

    override fun measureChangeInList(value: Set<String>) {
        isMeasureChangesInList.accept(value)
    }

    /**
     * Only checks whether any point object of the current survey type references the room; no
     * mapping or issue flagging is done.
     */
    override fun hasPoints(): Observable<Boolean> {
        return surveyTypeFilterProvider.getType()
            .flatMap { getPointObjects(it) }
            .map { it.isNotEmpty() }
            .toObservable()
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    override fun closePreoTask() = preoTaskRepository.closePreoTask()
        .subscribeOn(schedulers.io())
        .observeOn(schedulers.ui())

    override fun hasChangesOnPreo() = notSavedChangesHolder.hasChanges()
        .observeOn(schedulers.ui())

    /**
     * Each id from measureChanges is dropped if its object no longer exists; otherwise the object
     * is reloaded, mapped with its anchor lines and flagged against the issue.
     * distinctUntilChanged suppresses a result equal to the previous emission, so repeated events
     * for an unchanged point emit nothing.
     */
    override fun reloadedPoint(): Observable<PointWithCoordinates> {
        return measureChanges.toObservable()
            .filter { objectDao.exists(it) }
            .flatMap { objectDao.getObjectWithAttributesWithCollectionsById(it).toObservable() }
            .flatMap { getPointWithRulers(it).toObservable() }
            .flatMap { checkIssueContext(issueExecutionProvider.value.issueId, listOf(it)).toObservable() }
            .map { it.first() }
            .distinctUntilChanged()
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    /**
     * A blank execution id yields an empty Observable, so subscribers get completion with no name.
     */
    override fun getSubTaskExecutionName(): Observable<String> {
        return if (issueExecutionProvider.value.id.isNotEmpty())
            Observable.just(issueExecutionProvider.value.name)
        else
            Observable.empty()
    }

    /**
     * Points are gathered into one list before checkIssueContext, so the issue flags come from a
     * single pair of collection queries. flatMap may emit points in a different order than the
     * database ids.
     */
    override fun getPoints() =
        surveyTypeFilterProvider.getType()
            .flatMap { getPointObjects(it) }
            .flattenAsObservable { it }
            .flatMap { getPointWithRulers(it).toObservable() }
            .toList()
            .flatMap { checkIssueContext(issueExecutionProvider.value.issueId, it) }
            .toObservable()
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())

    /**
     * A point without anchor-line references gives an empty list, and the mapper is still called,
     * with no ruler objects.
     */
    private fun getPointWithRulers(obj: ObjectWithAttributeInfo): Single<PointWithCoordinates> {
        val list = obj.attrById(ANCHOR_LINES_OF_RO_IO_POINT_ATTRIBUTE_UUID)
            ?.collection?.map { it.refId } ?: emptyList()
        return Single.just(list)
            .flattenAsObservable { it }
            .flatMap { objectDao.getObjectWithAttributesById(it).toObservable() }
            .toList()
            .flatMap { pointMapper.toPointWithCoordinates(obj, it) }
    }

    /**
     * Selects objects of the point type for the filter whose room attribute references
     * roomInfo.uuid.
     */
    private fun getPointObjects(filterType: GlobalFilterType) =
        objectDao.getObjectsIdsOfTypeListReferencedTo(
            filterType.filterPointType(),
            listOf(ROOM_ATTRIBUTE_UUID),
            listOf(roomInfo.uuid)
        )
            .flattenAsObservable { it }
            .flatMap { objectDao.getObjectWithAttributesWithCollectionsById(it).toObservable() }
            .toList()

    /**
     * Both survey collections are merged and flattened to their refIds, and onEach sets
     * inIssueContext in place on the given points. Example: ids [a], points a and b give a=true
     * and b=false. On any error, the same points are returned with their flags left as they were.
     */
    private fun checkIssueContext(issueId: String, points: List<PointWithCoordinates>) =
        objectDao.getCollectionByObjectIdAndAttributeId(issueId, RO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID)
            .mergeWith(objectDao.getCollectionByObjectIdAndAttributeId(issueId, IO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID))
            .toList()
            .map { it.flatten().map { attr -> attr.refId } }
            .map { ids -> points.onEach { it.inIssueContext = ids.contains(it.uuid) } }
            .onErrorReturn { points }

    /**
     * Takes the first 3D file whose room reference equals the current room's uuid. With filePath
     * "/data/files", name "f1" and extension "json", the result is "/data/files/f1.json" where the
     * separator is "/".
     */
    override fun findPathFromJsonFileForCurrentRoom3D(): Single<String> = getAllObjectFileOfDatabase()
        .doOnSuccess { Timber.e("start id = ${roomInfo.uuid}file = $it") }
        .map { listModel ->
            val file = listModel.find { it.uuidRoomRelative == roomInfo.uuid }

            val jsonFileName: String? = file?.jsonFileName
            val ext: String? = file?.ext

            // No match, or a blank name or extension, gives an empty path, so callers must read ""
            // as no model.
            if (jsonFileName.isNullOrBlank() || ext.isNullOrBlank()) return@map ""
            else "$filePath${File.separator}${jsonFileName}.${ext}"
        }.doOnSuccess { Timber.e("end $it") }

    /**
     * Files with an empty jsonFileName are dropped here, so they can never be matched by room.
     */
    private fun getAllObjectFileOfDatabase(): Single<List<ModelRoom3D>> {
        return objectDao.getObjectsWithAttributesByEntityId(ROOM_3D_FILE_ENTITY_UUID)
            .map { list -> list.map { convertFreshDataToEntity(it) } }
            .map { list -> list.filter { it.jsonFileName.isNotEmpty() } }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    /**
     * A missing attribute gives a null reference. A value of the wrong type is rethrown as
     * AttributeTypeCastException, which fails the whole Single from getAllObjectFileOfDatabase.
     */
    private fun convertFreshDataToEntity(fileObject: ObjectWithAttributeInfo): ModelRoom3D {
        val nameRoom = fileObject.attributes.find { it.attributeId == ROOM_ATTRIBUTE_UUID }
            ?.let {
                try {
                    it.attributeValue as ModelRef?
                } catch (e: ClassCastException) {
                    throw AttributeTypeCastException()
                }
            }
        val jsonFile = fileObject.attributes.find { it.attributeId == CCI_FILE_ATTRIBUTE_UUID }
            ?.let {
                try {
                    it.attributeValue as MediaInfo?
                } catch (e: ClassCastException) {
                    throw AttributeTypeCastException()
                }
            }
        // The room reference's id fills both of the first two fields.
        return ModelRoom3D(
            nameRoom.idOrEmpty(),
            nameRoom.idOrEmpty(),
            jsonFile.idOrEmpty(),
            jsonFile?.extension ?: ""
        )
    }

    // Raw stored value picked by the attribute's type code
    private val AttributeInfoEntity.attributeValue: Any?
        get() = when (this.type) {
            1 -> this.valueNumber
            8 -> this.valueModelRef
            3 -> this.valueDate
            4 -> this.valueTime
            5 -> this.valueDateTime
            6 -> this.valueText
            2 -> this.valueString
            7 -> this.valueFile
            // Type codes 9 and 10 both return the collection. Any other unknown code returns "",
            // which the ModelRef or MediaInfo casts above reject, raising
            // AttributeTypeCastException.
            9 -> this.collection
            10 -> this.collection
            else -> ""
        }
}
