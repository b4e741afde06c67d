/*
 * Answers questions for a room screen by combining DAO lookups, the current issue-execution state,
 * the survey-type filter and the injected RoomInfo, whose taskId sets the task context. Most
 * chains do their work on the io scheduler and deliver on ui. getRoom reads the filter once, then
 * zips the point count, the room's issues and the room object into a Room. getCard takes one
 * execution value, loads its issue and follows the results-format reference to a CardShort. The
 * card checks then test that card's collectionId against pattern data.
 */
package com.torvinix.data.service.room

import com.torvinix.data.extension.isNotEmpty
import com.torvinix.data.extension.filterPointType
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.room.issues.IssueProvider
import com.torvinix.data.service.uuids.COLLECTIONS_OF_OBJECTS_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CLASS_OF_OBJECT_THAT_OWNS_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_RESULTS_FORMAT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTION_IO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_DATA_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_IO_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_RO_ENTITY_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_POINT_ENTITY_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.entity.valueModelRef
import com.torvinix.data.storage.database.entity.stringValue
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.rooms.detail.Room
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import com.torvinix.domain.repository.RoomInformationRepository
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function3

import javax.inject.Inject

/**
 * roomInfo is fixed for the life of the instance, so every taskId-based check reads the same task.
 */
class RoomInformationRepositoryImpl @Inject constructor(
    private val scheduler: SchedulersProvider,
    private val objectDao: ObjectDao,
    private val executionProvider: IssueExecutionProvider,
    private val patternDao: PatternDao,
    @RoomInfoQualifier
    private val roomInfo: RoomInfo,
    private val hasChangesHolder: NotSavedChangesHolder,
    private val preoTaskRepository: PreoTaskRepository,
    private val issueProvider: IssueProvider,
    private val surveyTypeFilterProvider: SurveyTypeFilterProvider
) : RoomInformationRepository {

    /**
     * The close work is subscribed on io, and completion is delivered on ui.
     */
    override fun closePreoTask(): Completable {
        return preoTaskRepository.closePreoTask()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    /**
     * Only observeOn is applied, so the thread that produces values is left to the holder.
     */
    override fun hasChanges(): Observable<Boolean> =
        hasChangesHolder.hasChanges()
            .observeOn(scheduler.ui())

    /**
     * The single Boolean answer becomes a one-item Observable.
     */
    override fun userExecuteIOTask(): Observable<Boolean> =
        isUserExecutingIO(roomInfo.taskId)
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())

    /**
     * With a null or empty task id, the answer comes from the survey filter: true when its types
     * contain the IO task entity. Otherwise the task object is loaded, and the filter drops it
     * unless its entity is the IO task entity.
     */
    private fun isUserExecutingIO(taskId: String?): Single<Boolean> =
        if (taskId.isNullOrEmpty())
            surveyTypeFilterProvider.getType().map { it.types.contains(IO_TASK_ENTITY_UUID) }
        else
            objectDao.getObjectById(taskId).filter { it.entityId == IO_TASK_ENTITY_UUID }.isNotEmpty()

    /**
     * take(1) uses only the first execution value. An empty execution, or an issue without a
     * results-format attribute, emits no card, so the stream can complete empty.
     */
    override fun getCard(): Observable<CardShort> =
        executionProvider.issueExecutionChanges()
            .take(1)
            .observeOn(scheduler.io())
            .filter { it.notEmpty() }
            .flatMapSingle { objectDao.getObjectWithAttributesById(it.issueId) }
            .filter { it.attrById(IO_RESULTS_FORMAT_ATTRIBUTE_UUID) != null }
            .flatMap { getCardShortById(it.attrById(IO_RESULTS_FORMAT_ATTRIBUTE_UUID).valueModelRef().id) }

    /**
     * An empty collectionId returns false without touching the database. Otherwise a count of 0
     * gives false and a count of 3 gives true.
     */
    override fun cardGenerallyCorrect(card: CardShort): Single<Boolean> =
        if (card.collectionId.isEmpty())
            Single.just(false)
        else
            patternDao.attributeExist(card.collectionId)
                .map { index -> index > 0 }
                .subscribeOn(scheduler.io())
                .observeOn(scheduler.ui())

    /**
     * Streams the IO data model's attributes and emits true at the first whose entityId equals the
     * card's collectionId. It emits false once all are checked with no match.
     */
    override fun cardCorrectForExecution(card: CardShort): Single<Boolean> =
        patternDao.findModelWithAttributeById(IO_DATA_ENTITY_UUID)
            .flattenAsFlowable { it.attributes }
            .any { it.entityId == card.collectionId }
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())

    /**
     * The CardShort arguments are, in order: object id, name, the collections-of-objects value and
     * the owning-class value.
     */
    private fun getCardShortById(id: String): Observable<CardShort> =
        objectDao.getObjectWithAttributesById(id)
            .map {
                CardShort(
                    it.objectEntity.id, it.objectEntity.name,
                    it.attrById(COLLECTIONS_OF_OBJECTS_RESULTS_ATTRIBUTE_UUID).stringValue(),
                    it.attrById(CLASS_OF_OBJECT_THAT_OWNS_RESULTS_ATTRIBUTE_UUID).stringValue()
                )
            }
            .toObservable()

    /**
     * The filter is read once so that the point count and the conversion use the same selection.
     */
    override fun getRoom(roomId: String): Observable<Room> =
        surveyTypeFilterProvider.getType()
            .flatMapObservable { getRoomInfo(roomId, it) }

    /**
     * zip emits only after all three sources succeed, and an error from any one fails the whole
     * Room.
     */
    private fun getRoomInfo(roomId: String, filterType: GlobalFilterType): Observable<Room> =
        Single.zip(
            getPointsNumber(roomId, filterType),
            issueProvider.getIssuesForRoom(roomId),
            objectDao.getObjectWithAttributesWithCollectionsById(roomId),
            Function3 { pointsNumber, issues, obj ->
                RoomConverter.roomFromObject(obj, pointsNumber, issues, filterType)
            }
        )
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())

    /**
     * Without a task id the answer is false with no database read. With one, only a PREO task
     * entity counts.
     */
    private fun isOpenWithPreoTaskContext(): Single<Boolean> {
        val taskId = roomInfo.taskId
        return if (taskId.isNullOrEmpty()) {
            Single.just(false)
        } else {
            objectDao.getObjectById(taskId).filter { it.entityId == PREO_TASK_ENTITY_UUID }.isNotEmpty()
        }
    }

    /**
     * Reads a snapshot of the current execution value, not the change stream. Empty values are
     * dropped before any lookup.
     */
    private fun isIOIssueExecuting(): Single<Boolean> =
        Single.just(executionProvider.getValue())
            .filter { it.notEmpty() }
            .flatMap { objectDao.getObjectById(it.id).toMaybe() }
            .filter { it.entityId == EXECUTION_IO_ISSUE_ENTITY_UUID }
            .isNotEmpty()

    /**
     * Counts objects of the filter's point type whose room attribute references roomId. For
     * example, four such points give 4.
     */
    private fun getPointsNumber(roomId: String, filterType: GlobalFilterType): Single<Int> =
        objectDao.getObjectsOfTypeListReferencedTo(
            filterType.filterPointType(),
            listOf(ROOM_ATTRIBUTE_UUID),
            listOf(roomId)
        ).map { it.size }

    // Point types matching the selected issue types; mixed or other selections get both.
    private fun filterPoints(filterType: GlobalFilterType): List<String> =
        when {
            // all on an empty issueTypes list is true, so an empty selection matches this branch
            // first and yields only IO points.
            filterType.issueTypes.all { it == ISSUE_IO_ENTITY_UUID } -> listOf(IO_POINT_ENTITY_UUID)
            filterType.issueTypes.all { it == ISSUE_RO_ENTITY_UUID } -> listOf(RO_POINT_ENTITY_UUID)
            else -> listOf(RO_POINT_ENTITY_UUID, IO_POINT_ENTITY_UUID)
        }
}
