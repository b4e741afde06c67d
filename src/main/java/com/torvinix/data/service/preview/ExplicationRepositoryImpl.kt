/*
 * Builds the current room's survey point list from the local object database. The filter type from
 * SurveyTypeFilterProvider picks which point type to query. getPointObjects finds objects of that
 * type that reference the room, getPointWithRulers adds each point's anchor-line objects through
 * PointMapper, and checkIssueContext flags the points tied to the active issue. Each public stream
 * subscribes on the io scheduler and delivers on the ui scheduler. It also resolves the room's
 * explication file to a path under the files directory.
 */
package com.torvinix.data.service.preview

import com.torvinix.data.extension.filterPointType
import com.torvinix.data.service.preview.mapper.PointMapper
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.uuids.ANCHOR_LINES_OF_RO_IO_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CCI_FILE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXPLICATION_ENTITY_UUID
import com.torvinix.data.storage.database.dao.MapUuidToIdDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.toothpick.qualifier.FilesDir
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.PointWithCoordinates
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import com.torvinix.domain.repository.ExplicationRepository
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File
import javax.inject.Inject

class ExplicationRepositoryImpl @Inject constructor(
    private val objectDao: ObjectDao,
    private val uuidToIdDao: MapUuidToIdDao,
    private val schedulers: SchedulersProvider,
    @FilesDir private val filePath: String,
    @RoomInfoQualifier private val roomInfo: RoomInfo,
    private val issueExecutionProvider: IssueExecutionProvider,
    private val surveyTypeFilterProvider: SurveyTypeFilterProvider,
    private val pointMapper: PointMapper
) : ExplicationRepository {

    /**
     * Runs the same point query as getPoints but skips mapping and the issue check, so it only
     * reports whether at least one point object exists.
     */
    override fun hasPoints(): Observable<Boolean> =
        surveyTypeFilterProvider.getType()
            .flatMap(this::getPointObjects)
            .map(List<ObjectWithAttributeInfo>::isNotEmpty)
            .toObservable()
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())

    /**
     * Looks up the element ids that are mapped to the room's uuid.
     */
    override fun getElementsId(): Single<List<Int>> =
        uuidToIdDao.findElementIdByUuid(roomInfo.uuid)
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())

    /**
     * Because flatMap is used rather than concatMap, list order follows the order in which each
     * point's lookup finishes. The issue id is read only once the whole list is ready.
     */
    override fun getPoints(): Observable<List<PointWithCoordinates>> =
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
     * A missing anchor-line attribute or collection yields an empty id list, so the mapper
     * receives no lines rather than an error. Each referenced object is loaded by id and gathered
     * with toList before mapping.
     */
    private fun getPointWithRulers(pointObject: ObjectWithAttributeInfo): Single<PointWithCoordinates> =
        Single.just(
            pointObject.attrById(ANCHOR_LINES_OF_RO_IO_POINT_ATTRIBUTE_UUID)?.collection
                ?.map { it.refId }
                ?: emptyList()
        )
            .flattenAsObservable { it }
            .flatMap { uuid -> objectDao.getObjectWithAttributesById(uuid).toObservable() }
            .toList()
            .flatMap { pointMapper.toPointWithCoordinates(pointObject, it) }

    /**
     * Returns objects of the filter's point type whose room attribute refers to roomInfo.uuid.
     * Each one is loaded with its collections, which getPointWithRulers needs for the anchor
     * lines. If no ids are found, the result is an empty list.
     */
    private fun getPointObjects(filterType: GlobalFilterType): Single<List<ObjectWithAttributeInfo>> {
        return filterType
            .filterPointType()
            .let { typeUuid ->
                objectDao.getObjectsIdsOfTypeListReferencedTo(
                    typeUuid,
                    listOf(ROOM_ATTRIBUTE_UUID),
                    listOf(roomInfo.uuid)
                )
            }
            .flattenAsObservable { it }
            .flatMap { pointId -> objectDao.getObjectWithAttributesWithCollectionsById(pointId).toObservable() }
            .toList()
    }

    // Marks the points referenced by the issue's RO/IO survey point collections
    private fun checkIssueContext(issueId: String, points: List<PointWithCoordinates>): Single<List<PointWithCoordinates>> =
        objectDao.getCollectionByObjectIdAndAttributeId(issueId, RO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID)
            .mergeWith(objectDao.getCollectionByObjectIdAndAttributeId(issueId, IO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID))
            .toList()
            .map { it.flatten() }
            .map { it.map { item -> item.refId } }
            .map { referencedPoints ->
                points.onEach { point ->
                    point.inIssueContext = referencedPoints.contains(point.uuid)
                }
            }
            .onErrorReturn { points }

    /**
     * Takes only the first explication object that references the room's markId. For example, file
     * id "a1" with extension "pdf" gives filePath + separator + "a1.pdf".
     */
    override fun getExplicationFilePath(): Single<String> =
        objectDao
            .findObjectsWithEntityIdReferencedTo(EXPLICATION_ENTITY_UUID, roomInfo.markId)
            .map { objects ->
                val file = objects.firstOrNull()?.attrById(CCI_FILE_ATTRIBUTE_UUID)?.valueFile
                val fileId = file?.id
                val fileExtension = file?.extension
                // Both parts must be non-blank. If either is missing, the result is an empty
                // string rather than a malformed path such as one ending in "/.pdf".
                if (fileId.isNullOrBlank() || fileExtension.isNullOrBlank()) {
                    ""
                } else {
                    "$filePath${File.separator}$fileId.$fileExtension"
                }
            }
            .subscribeOn(schedulers.io()).observeOn(schedulers.ui())
}
